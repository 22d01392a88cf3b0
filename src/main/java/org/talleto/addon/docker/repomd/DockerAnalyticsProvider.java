/*
 * Forwards Docker package events for one repository and repository type to onboarding and
 * analytics tracking. Downloads only notify onboarding, while uploads notify both and also count a
 * successful upload. trackPackageConsumption sorts a finished manifest response by its content
 * type, HTTP method and status, and records at most one analytics event.
 */
package org.talleto.addon.docker.repomd;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;

import org.apache.http.HttpStatus;
import org.talleto.addon.analytics.AnalyticsAddon;
import org.talleto.addon.onboarding.OnBoardingAddon;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.util.BasicHttpUtils;
import org.jfrog.repomd.AnalyticsProvider;
import org.jfrog.repomd.docker.manifest.ManifestType;

import static jakarta.ws.rs.HttpMethod.HEAD;
import static org.talleto.util.BasicHttpUtils.isSuccessfulResponseCode;

@RequiredArgsConstructor
public class DockerAnalyticsProvider implements AnalyticsProvider {

    private final OnBoardingAddon onBoardingAddon;
    private final AnalyticsAddon analyticsAddon;
    private final String repoKey;
    private final RepoType repoType;


    /**
     * Records the download with onboarding only; download counting for analytics happens in
     * trackPackageConsumption.
     */
    public void onPackageDownload(String packageName, String version) {
        onBoardingAddon.userDownloadedPackage(repoType, repoKey, packageName, version);
    }

    public void onPackageUpload(String packageName, String version) {
        onBoardingAddon.userUploadedPackage(repoType, repoKey, packageName, version);
        analyticsAddon.trackSuccessfulPackageUpload(repoType);
    }

    public void trackPackageConsumption(Response response, String httpMethod) {
        var mediaType = response.getHeaderString(HttpHeaders.CONTENT_TYPE);
        // Only an exact match of the Content-Type to a known manifest type counts; a missing or
        // unknown type gives null and nothing is tracked.
        var manifestType = ManifestType.fromExactMatch(mediaType);
        var responseStatus = response.getStatus();

        if (manifestType == null || manifestType.isList()) {
            // Only single (non-list) manifests are tracked
            return;
        }

        // The HEAD check runs first so that a successful HEAD is not also counted as a download. A
        // status that is neither success nor redirect, such as 404, records nothing.
        if (isSuccessfulHeadRequest(response, httpMethod)) {
            analyticsAddon.trackSuccessfulPackageHeadRequest(repoType);
        } else if (BasicHttpUtils.isSuccessfulResponseCode(responseStatus)) {
            analyticsAddon.trackSuccessfulPackageDownload(repoType);
        } else if (BasicHttpUtils.isRedirectionResponseCode(responseStatus)) {
            analyticsAddon.trackPackageDownloadRedirect(repoType);
        }
    }

    private boolean isSuccessfulHeadRequest(Response response, String httpMethod) {
        // A HEAD with a success status qualifies, but the 100 check applies to any HTTP method.
        return (HEAD.equals(httpMethod) && isSuccessfulResponseCode(response.getStatus()))
                // a 100 status is also counted as a successful HEAD request
                || HttpStatus.SC_CONTINUE == response.getStatus();
    }
}
