// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks set on the current thread, e.g. by the request being processed, for code further down the same thread.
 */
public final class ThreadMarker {
    private static final ThreadLocal<Set<String>> MARKS = ThreadLocal.withInitial(HashSet::new);

    private ThreadMarker() {
    }

    public static void mark(String key) {
        MARKS.get().add(key);
    }

    public static boolean isMarkedBy(String key) {
        return MARKS.get().contains(key);
    }

    /** Drops the thread's marks; the host calls it when a request ends. */
    public static void clear() {
        MARKS.remove();
    }
}
