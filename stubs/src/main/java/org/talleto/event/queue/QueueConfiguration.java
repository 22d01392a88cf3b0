// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;

/**
 * How a queue reads the event log of a repository and hands batches of events to its implementor.
 */
@Getter
@Builder
public class QueueConfiguration {
    private final String name;
    /** Distinguishes queues of the same cursor type on one repository (e.g. catalog, tags). */
    private final String variant;
    private final QueueCursorType cursorType;
    private final QueueReductionBehaviours reductionBehaviours;
    /** Only events that pass the filter are queued. */
    private final Predicate<QueueEvent> filter;
    /** Only events on paths ending with this suffix are read from the log. */
    private final String fileSuffix;
    private final boolean enableErrorSupport;
    private final int maxErrorRetires;
    private final QueueBackoffSupplier backoffSupplier;
    /** Handles one batch of events; the second argument is the aggregation key of the batch. */
    private final BiConsumer<List<? extends QueueEvent>, String> implementor;
    /** Wraps each run of the implementor (e.g. to set thread-local state around it). */
    private final UnaryOperator<Runnable> triggerDecorator;
    private final boolean resetEventMarkerOnCreation;
    /** Optional: groups events by key and runs the groups in parallel. */
    private final QueueEventAggregatorConfig aggregatorConfig;
    private final int maxBulkSize;
}
