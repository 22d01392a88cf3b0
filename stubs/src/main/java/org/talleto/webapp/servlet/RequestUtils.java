// Stand-in for the host's API: only the members the addon calls.
package org.talleto.webapp.servlet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ArtifactoryContext;

public final class RequestUtils {
    private RequestUtils() {
    }

    /**
     * The request path below the web application's context path, e.g. "/api/docker/repo/v2/".
     */
    public static String getServletPathFromRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (uri == null) {
            return "";
        }
        if (StringUtils.isNotEmpty(contextPath) && uri.startsWith(contextPath)) {
            return uri.substring(contextPath.length());
        }
        return uri;
    }

    public static boolean isBasicAuthHeaderPresent(HttpServletRequest request) {
        return StringUtils.startsWithIgnoreCase(request.getHeader("Authorization"), "Basic ");
    }

    /**
     * Whether the request path lies under the given package endpoint, e.g. "/api/docker/".
     */
    public static boolean matchPkgEndpoint(HttpServletRequest request, String endpoint) {
        return getServletPathFromRequest(request).startsWith(endpoint);
    }

    /**
     * The user name of Basic credentials, or "anonymous" when the request carries none.
     */
    public static String extractUsernameFromRequest(ServletRequest request) {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        if (StringUtils.startsWithIgnoreCase(header, "Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                String username = colon < 0 ? decoded : decoded.substring(0, colon);
                if (StringUtils.isNotBlank(username)) {
                    return username;
                }
            } catch (IllegalArgumentException e) {
                // not base64: treated as carrying no user
            }
        }
        return "anonymous";
    }

    /**
     * The host context that the server stored on the servlet context under the context class name.
     */
    public static ArtifactoryContext getArtifactoryContext(ServletContext servletContext) {
        return (ArtifactoryContext) servletContext.getAttribute(ArtifactoryContext.class.getName());
    }
}
