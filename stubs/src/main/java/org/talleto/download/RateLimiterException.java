// Stand-in for the host's API: only the members the addon calls.
package org.talleto.download;

/**
 * Thrown when a request is refused because a request rate limit was reached.
 */
public class RateLimiterException extends RuntimeException {

    public RateLimiterException(String message) {
        super(message);
    }
}
