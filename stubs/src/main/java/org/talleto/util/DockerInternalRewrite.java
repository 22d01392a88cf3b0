// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Behind a reverse proxy that addresses repositories by subdomain or port, clients call "/v2/..." and the proxy
 * rewrites it to "/api/docker/<repoKey>/v2/..."; URIs built from the internal path are turned back here.
 */
public final class DockerInternalRewrite {
    private DockerInternalRewrite() {
    }

    /**
     * Removes "/api/docker/<repoKey>" from the URI path when a non path-prefix reverse proxy is configured; otherwise,
     * or when the path does not hold it, the URI is returned unchanged. The request headers are not needed for that.
     */
    public static URI rewriteBack(String repoKey, URI uri, Set<Map.Entry<String, List<String>>> headers) {
        if (uri == null || ConfReverseProxyHelper.getReverseProxyDescriptor() == null
                || ConfReverseProxyHelper.getReverseProxyMethod().isRepoPathPrefix()) {
            return uri;
        }
        String internalPrefix = "/api/docker/" + repoKey + "/";
        String path = uri.getRawPath();
        if (path == null || !path.contains(internalPrefix)) {
            return uri;
        }
        // The authority cannot hold the prefix, so its first occurrence in the whole URI is the one in the path.
        String external = uri.toString();
        int at = external.indexOf(internalPrefix);
        return URI.create(external.substring(0, at) + "/" + external.substring(at + internalPrefix.length()));
    }
}
