// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * The throwable itself when unchecked, otherwise wrapped in a RuntimeException.
     */
    public static RuntimeException toRuntimeException(Throwable throwable) {
        if (throwable instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        if (throwable instanceof Error error) {
            throw error;
        }
        return new RuntimeException(throwable.getMessage(), throwable);
    }
}
