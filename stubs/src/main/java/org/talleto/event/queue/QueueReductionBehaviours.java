// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

/**
 * How a queue folds the events of one batch before handing them to its implementor.
 */
public enum QueueReductionBehaviours {
    IncrementalIndex
}
