// Stand-in for the host's API: only the members the addon calls.
package org.talleto.authentication;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class AuthenticationFilterUtils {
    // Header of API-key logins, which the props (user property) filter handles.
    private static final String API_KEY_HEADER = "X-Api-Key";

    private AuthenticationFilterUtils() {
    }

    /**
     * True when SSO is proxied and the proxy has put the remote user on the request (as the servlet remote user, or
     * as a header or attribute named by the configured variable).
     */
    public static boolean isAcceptSsoFilter(HttpServletRequest request, boolean httpSsoProxied,
            String remoteUserRequestVariable) {
        if (!httpSsoProxied) {
            return false;
        }
        if (StringUtils.isNotBlank(request.getRemoteUser())) {
            return true;
        }
        if (StringUtils.isBlank(remoteUserRequestVariable)) {
            return false;
        }
        Object attribute = request.getAttribute(remoteUserRequestVariable);
        return StringUtils.isNotBlank(request.getHeader(remoteUserRequestVariable))
                || (attribute != null && StringUtils.isNotBlank(attribute.toString()));
    }

    public static boolean isAcceptedByPropsFilter(HttpServletRequest request) {
        return StringUtils.isNotBlank(request.getHeader(API_KEY_HEADER));
    }

    public static boolean isAuthHeaderPresent(HttpServletRequest request) {
        return StringUtils.isNotBlank(request.getHeader("Authorization"));
    }

    /**
     * The token of a "Bearer <token>" Authorization header, or null.
     */
    public static String getTokenKeyValueFromHeader(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !StringUtils.startsWithIgnoreCase(header, "Bearer ")) {
            return null;
        }
        return StringUtils.trimToNull(header.substring("Bearer ".length()));
    }
}
