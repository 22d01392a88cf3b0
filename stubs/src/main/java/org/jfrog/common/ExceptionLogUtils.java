// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.common;

import org.slf4j.Logger;

/**
 * Logs a failure briefly at warn/error level, or with its stack trace when debug is on.
 */
public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.warn("{}: {}", message, e.getMessage());
        }
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }
}
