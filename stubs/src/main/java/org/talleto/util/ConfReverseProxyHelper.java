// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import org.apache.commons.lang3.StringUtils;

/**
 * The reverse proxy configuration, read from the system property "talleto.docker.reverseProxyMethod"
 * (SUBDOMAIN, PORTPERREPO or REPOPATHPREFIX); without it no reverse proxy is configured.
 */
public final class ConfReverseProxyHelper {
    private ConfReverseProxyHelper() {
    }

    /**
     * The configured reverse proxy, or null.
     */
    public static ReverseProxyDescriptor getReverseProxyDescriptor() {
        String method = System.getProperty("talleto.docker.reverseProxyMethod");
        if (StringUtils.isBlank(method)) {
            return null;
        }
        return new ReverseProxyDescriptor(ReverseProxyMethod.valueOf(method.trim().toUpperCase()));
    }

    /**
     * How Docker clients address a repository; the repository path prefix when no reverse proxy is configured.
     */
    public static ReverseProxyMethod getReverseProxyMethod() {
        ReverseProxyDescriptor descriptor = getReverseProxyDescriptor();
        return descriptor == null ? ReverseProxyMethod.REPOPATHPREFIX : descriptor.dockerReverseProxyMethod();
    }

    public record ReverseProxyDescriptor(ReverseProxyMethod dockerReverseProxyMethod) {
    }

    public enum ReverseProxyMethod {
        // repoKey.host/v2/...
        SUBDOMAIN,
        // host:port-of-repo/v2/...
        PORTPERREPO,
        // host/api/docker/repoKey/v2/...
        REPOPATHPREFIX;

        public boolean isRepoPathPrefix() {
            return this == REPOPATHPREFIX;
        }
    }
}
