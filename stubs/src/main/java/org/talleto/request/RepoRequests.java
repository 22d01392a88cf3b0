// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

import lombok.extern.slf4j.Slf4j;

/** The per-request resolution log. */
@Slf4j
public final class RepoRequests {

    private RepoRequests() {
    }

    /** Message with slf4j "{}" placeholders. */
    public static void logToContext(String message, Object... params) {
        log.debug(message, params);
    }
}
