// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.request;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.talleto.repo.RepoPath;
import org.talleto.request.Request;

/**
 * A download request made by the server itself (not by a client), for a repository path.
 */
@Getter
@Setter
public class InternalArtifactoryRequest implements Request {
    private final RepoPath repoPath;
    private boolean disableRedirect;
    // The URL a remote repository downloads from instead of its own one.
    private String alternativeRemoteDownloadUrl;
    // A HEAD request is sent to the remote as a GET.
    private boolean replaceHeadRequestWithGet;
    private boolean skipPackageUsageTrack;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public InternalArtifactoryRequest(RepoPath repoPath, boolean disableRedirect) {
        this.repoPath = repoPath;
        this.disableRedirect = disableRedirect;
    }

    // A header given again with another value keeps both, comma separated (e.g. several accepted types).
    public void addHeader(String name, String value) {
        headers.merge(name, value, (old, added) -> List.of(old.split(",\\s*")).contains(added) ? old
                : old + ", " + added);
    }

    public void addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public boolean isHeadOnly() {
        return false;
    }

    @Override
    public Enumeration<String> getHeaderValues(String headerName) {
        return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(headerName)).findFirst()
                .map(e -> Collections.enumeration(List.of(e.getValue()))).orElse(null);
    }

    // The only parameter an internal request carries is its alternative remote download URL.
    @Override
    public String getParameter(String name) {
        return "artifactory.alternativeRemoteDownloadUrl".equals(name) ? alternativeRemoteDownloadUrl : null;
    }
}
