/*
 * Throttles cache statistics logging. Each logStats call checks the clock and, at most once per
 * interval, logs at debug level the requests, hits, misses, evictions and hit rate gathered since
 * the previous print. It then stores the current snapshot and time, so the next print covers only
 * the following gap.
 */
package org.talleto.addon.docker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;

import org.jfrog.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CacheStatisticsPrintScheduledLogger {
    private static final Logger log = LoggerFactory.getLogger(CacheStatisticsPrintScheduledLogger.class);

    private String cacheName;
    private long lastPrintTime;
    private long interval;
    private CacheStats previous;

    CacheStatisticsPrintScheduledLogger(String cacheName, long interval) {
        this.cacheName = cacheName;
        this.interval = interval;
        lastPrintTime = 0;
        previous = new CacheStats(0, 0, 0, 0, 0, 0);
    }

    @SuppressWarnings("rawtypes")
    void logStats(Cache cache) {
        long currentTime = ClockUtils.epochMillis();
        // The comparison is strict: with interval 60000 and a last print at 1000, the next print
        // needs currentTime above 61000. Because lastPrintTime starts at 0, the first call prints
        // for any interval below the current epoch millis.
        if (lastPrintTime + interval < currentTime) {
            CacheStats current = cache.stats();
            // Guava's minus floors each count at zero, and with no requests in the gap hitRate
            // reports 1.0.
            CacheStats gap = current.minus(previous);
            log.debug("{} stats:" +
                            " total requests: {}," +
                            " total hits: {}," +
                            " total misses: {}," +
                            " eviction count: {}," +
                            " hit rate: {}.",
                    cacheName,
                    gap.requestCount(),
                    gap.hitCount(),
                    gap.missCount(),
                    gap.evictionCount(),
                    Double.toString(gap.hitRate()));
            previous = current;
            lastPrintTime = currentTime;
        }
    }
}
