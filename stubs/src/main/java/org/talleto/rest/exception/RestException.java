// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

import java.util.Map;

import lombok.Getter;

/**
 * A REST failure carrying the HTTP status to answer with, and optional response headers (e.g. a blocked-download
 * reason on a 403).
 */
@Getter
public class RestException extends RuntimeException {
    private final int statusCode;
    private final Map<String, Object> headers;

    public RestException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public RestException(int statusCode, String message, Map<String, Object> headers) {
        super(message);
        this.statusCode = statusCode;
        this.headers = headers;
    }
}
