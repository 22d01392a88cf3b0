// Stand-in for the host's API: only the members the addon calls.
package org.talleto.metrics.cache;

import com.google.common.cache.Cache;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;

public final class GlobalCacheMetrics {

    private GlobalCacheMetrics() {
    }

    /**
     * Publishes the cache's size, hits, misses and evictions on the global meter registry, under
     * the cache name and tagged with the owning class.
     */
    public static void monitor(Cache<?, ?> cache, String cacheName, Class<?> owner) {
        GuavaCacheMetrics.monitor(Metrics.globalRegistry, cache, cacheName, "owner", owner.getSimpleName());
    }
}
