/*
 * Logs Guava cache statistics at debug level, at most once per interval. When the interval has
 * passed, it logs the change since the last snapshot as "gap" and the current snapshot as "total",
 * then keeps that snapshot as the baseline.
 */
package org.talleto.addon.docker.util.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.ClockUtils;

@Slf4j
public class CacheStatisticsPrintScheduledLogger {
    private final String cacheName;
    private final long interval;

    private static final String LOG_TEMPLATE = "{} - {} stats: total requests: {}, " +
            "total hits: {}, total misses: {}, eviction count: {}, hit rate: {}.";

    private long lastPrintTime;
    private CacheStats previous;

    public CacheStatisticsPrintScheduledLogger(String cacheName, long interval) {
        this.cacheName = cacheName;
        this.interval = interval;
        this.lastPrintTime = 0;
        // All-zero baseline, so the first gap equals the total.
        this.previous = new CacheStats(0, 0, 0, 0, 0 ,0);
    }

    public void logStats(Cache<String, ?> cache) {
        if (!log.isDebugEnabled()) {
            return;
        }

        long currentTime = ClockUtils.epochMillis();
        // Strict test: with interval 60000 and last print 1000, a call at 61000 skips and one at
        // 61001 logs.
        if ((lastPrintTime + interval) < currentTime) {
            CacheStats current = cache.stats();
            CacheStats gap = current.minus(previous);
            writeToLog(gap, "gap");
            writeToLog(current, "total");

            previous = current;
            lastPrintTime = currentTime;
        }
    }

    private void writeToLog(CacheStats stats, String alias) {
        // Guava reports a hit rate of 1.0 for zero requests, so an idle gap shows 1.0.
        log.debug(LOG_TEMPLATE, cacheName, alias, stats.requestCount(), stats.hitCount(), stats.missCount(),
                stats.evictionCount(), stats.hitRate());
    }
}
