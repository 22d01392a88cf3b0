// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Answers with the status and a JSON error body: {"errors":[{"status":..,"message":".."}]}.
     */
    public static void sendErrorResponse(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write("{\"errors\":[{\"status\":" + status + ",\"message\":\"" + jsonEscape(message)
                + "\"}]}");
        response.getWriter().flush();
    }

    /**
     * scheme://host[:port]/contextPath as the client reached the server; the port is left out when implicit.
     */
    public static String getServletContextUrl(HttpServletRequest request) {
        return contextUrl(request.getScheme(), request.getServerName(), request.getServerPort(),
                request.getContextPath());
    }

    public static String getServletContextUrl(javax.servlet.http.HttpServletRequest request) {
        return contextUrl(request.getScheme(), request.getServerName(), request.getServerPort(),
                request.getContextPath());
    }

    /**
     * The server's base URL, without trailing slash.
     */
    public static String getArtifactoryBaseUrl(HttpServletRequest request) {
        return StringUtils.removeEnd(getServletContextUrl(request), "/");
    }

    public static boolean isImplicitPort(String port) {
        return "80".equals(port) || "443".equals(port);
    }

    /**
     * An absolute http(s) URL with a host.
     */
    public static boolean isValidUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && StringUtils.isNotBlank(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static String contextUrl(String scheme, String host, int port, String contextPath) {
        StringBuilder url = new StringBuilder(scheme).append("://").append(host);
        boolean implicit = ("http".equalsIgnoreCase(scheme) && port == 80)
                || ("https".equalsIgnoreCase(scheme) && port == 443);
        if (port > 0 && !implicit) {
            url.append(':').append(port);
        }
        return url.append(StringUtils.defaultString(contextPath)).toString();
    }

    private static String jsonEscape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.toString();
    }
}
