// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd;

import jakarta.ws.rs.core.Response;

/**
 * Receives package events of one repository.
 */
public interface AnalyticsProvider {

    void onPackageDownload(String packageName, String version);

    void onPackageUpload(String packageName, String version);

    void trackPackageConsumption(Response response, String httpMethod);
}
