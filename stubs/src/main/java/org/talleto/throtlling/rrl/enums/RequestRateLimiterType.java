// Stand-in for the host's API: only the members the addon calls.
package org.talleto.throtlling.rrl.enums;

import lombok.Getter;

/**
 * Kinds of outgoing requests that are rate limited, each by the domain its requests go to. A
 * host matches the first type whose domain ends it, so the catch-all comes last.
 */
@Getter
public enum RequestRateLimiterType {
    /** Any other outgoing request; its empty domain ends every host. */
    OTHER_REQUEST_OUT("");

    private final String domain;

    RequestRateLimiterType(String domain) {
        this.domain = domain;
    }
}
