// Stand-in for the host's API: only the members the addon calls.
package org.talleto.workqueue;

import java.util.function.BiFunction;

import lombok.Getter;

import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Definition of a named work queue: how many workers it has and which guard locks its work items
 * (by unique key) across the cluster.
 */
@Getter
public class WorkQueueInfo {
    private final int workers;
    private final String name;
    /** Returns the guard for a lock-map name and this queue. */
    private final BiFunction<String, WorkQueueInfo, ConflictsGuard<String>> conflictsGuardProvider;

    public WorkQueueInfo(int workers, String name,
                         BiFunction<String, WorkQueueInfo, ConflictsGuard<String>> conflictsGuardProvider) {
        this.workers = workers;
        this.name = name;
        this.conflictsGuardProvider = conflictsGuardProvider;
    }
}
