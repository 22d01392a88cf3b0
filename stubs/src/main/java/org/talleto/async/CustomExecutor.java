// Stand-in for the host's API: only the members the addon calls.
package org.talleto.async;

/**
 * Thread-local holder of the {@link AsyncCustomExecutorInfo} for the calls made on this thread.
 */
public final class CustomExecutor {
    private static final ThreadLocal<AsyncCustomExecutorInfo> CURRENT = new ThreadLocal<>();

    private CustomExecutor() {
    }

    public static void set(AsyncCustomExecutorInfo info) {
        CURRENT.set(info);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
