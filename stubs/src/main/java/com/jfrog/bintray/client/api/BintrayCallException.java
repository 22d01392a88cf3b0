// Stand-in for the maker's Docker library: only the members the addon calls.
package com.jfrog.bintray.client.api;

import lombok.Getter;

/**
 * A failed Bintray call, carrying the HTTP status it answered with (0 when no call was made).
 */
@Getter
public class BintrayCallException extends Exception {
    private final int statusCode;

    public BintrayCallException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public BintrayCallException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.statusCode = 0;
    }
}
