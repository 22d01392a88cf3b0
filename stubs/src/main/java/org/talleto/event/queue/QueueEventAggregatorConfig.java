// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.Getter;

/**
 * Splits a queue's events into groups by the keys the aggregator adds for each event; the groups
 * run on the executor built here.
 */
@Getter
public class QueueEventAggregatorConfig {
    private final BiConsumer<QueueEvent, Set<String>> aggregator;
    private final ExecutorService executorService;

    /**
     * @throws IllegalArgumentException when the executor settings are invalid (e.g. no threads,
     *                                  or more core threads than the maximum)
     */
    public QueueEventAggregatorConfig(QueueEventAggregatorExecutorConfig executorConfig,
                                      BiConsumer<QueueEvent, Set<String>> aggregator) {
        this.aggregator = aggregator;
        AtomicInteger threadCount = new AtomicInteger();
        this.executorService = new ThreadPoolExecutor(executorConfig.getCorePoolSize(), executorConfig.getMaxThreads(),
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(Math.max(1, executorConfig.getQueueMaxSize())),
                runnable -> {
                    Thread thread = new Thread(runnable, "queue-aggregator-" + executorConfig.getPackageType() + "-"
                            + threadCount.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
    }

    @Getter
    @Builder
    public static class QueueEventAggregatorExecutorConfig {
        private final String packageType;
        private final int maxThreads;
        private final int corePoolSize;
        private final int queueMaxSize;
    }
}
