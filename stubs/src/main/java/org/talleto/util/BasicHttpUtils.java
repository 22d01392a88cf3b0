// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public final class BasicHttpUtils {
    private static final Pattern PERCENT_ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");
    // Characters allowed as is in a query (RFC 3986 unreserved, sub-delims, ":", "@", "/", "?").
    private static final String QUERY_SAFE = "-._~!$&'()*+,;=:@/?";

    private BasicHttpUtils() {
    }

    public static boolean isSuccessfulResponseCode(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isRedirectionResponseCode(int status) {
        return status >= 300 && status < 400;
    }

    /**
     * Percent-encodes (UTF-8) the characters of the URL's query that may not appear there as is; "%" is encoded too,
     * so an already encoded query must not be passed. A URL without query is returned unchanged.
     */
    public static String encodeQuery(String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.length() + 16).append(url, 0, q + 1);
        for (byte b : url.substring(q + 1).getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || QUERY_SAFE.indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * Whether the text already holds percent-escapes.
     */
    public static boolean isEncoded(String text) {
        return text != null && PERCENT_ESCAPE.matcher(text).find();
    }
}
