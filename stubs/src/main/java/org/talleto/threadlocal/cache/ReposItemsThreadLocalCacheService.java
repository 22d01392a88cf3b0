// Stand-in for the host's API: only the members the addon calls.
package org.talleto.threadlocal.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A per-thread cache of repository items that lives for one wrapped call, so repeated lookups of
 * the same items during that call can share results.
 */
public final class ReposItemsThreadLocalCacheService {
    // repo key -> cached items of that repository, for the calls wrapped on this thread
    private static final ThreadLocal<Map<String, Map<Object, Object>>> CACHES = new ThreadLocal<>();

    private ReposItemsThreadLocalCacheService() {
    }

    /**
     * Runs the call with the cache open; an outermost call clears the cache when it returns.
     */
    public static <T> T wrap(String repoKey, Supplier<T> call) {
        boolean outermost = CACHES.get() == null;
        if (outermost) {
            CACHES.set(new HashMap<>());
        }
        try {
            CACHES.get().computeIfAbsent(repoKey, key -> new HashMap<>());
            return call.get();
        } finally {
            if (outermost) {
                CACHES.remove();
            }
        }
    }

    /**
     * Drops the items cached on this thread for the repository.
     */
    public static void invalidateCache(String repoKey) {
        Map<String, Map<Object, Object>> caches = CACHES.get();
        if (caches != null) {
            caches.remove(repoKey);
        }
    }
}
