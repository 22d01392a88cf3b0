// Stand-in for the host's API: only the members the addon calls.
package org.talleto.async;

import java.util.function.Function;
import java.util.function.IntSupplier;

import lombok.Builder;
import lombok.Getter;

/**
 * Tells the async executor which work queue to use for the calls made while this info is set
 * (see {@link CustomExecutor}).
 */
@Getter
@Builder
public class AsyncCustomExecutorInfo {
    /** Maps the default work-queue name to the key of the queue to use. */
    private final Function<String, String> customKey;
    /** Number of workers of that queue, read when the queue is created. */
    private final IntSupplier workQueueWorkers;
    private final AsyncExecutor executor;
}
