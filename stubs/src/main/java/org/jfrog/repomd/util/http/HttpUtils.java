// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.util.http;

import jakarta.ws.rs.core.Response;

public final class HttpUtils {

    private HttpUtils() {
    }

    /** 2xx */
    public static boolean isSuccessfulResponseCode(int status) {
        return status >= 200 && status < 300;
    }

    /** 2xx or 3xx */
    public static boolean isInSuccessOrRedirectResponseCodeRange(int status) {
        return status >= 200 && status < 400;
    }

    /** False for a null response. */
    public static boolean isInSuccessOrRedirectResponseCodeRange(Response response) {
        return response != null && isInSuccessOrRedirectResponseCodeRange(response.getStatus());
    }
}
