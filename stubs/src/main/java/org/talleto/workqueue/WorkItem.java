// Stand-in for the host's API: only the members the addon calls.
package org.talleto.workqueue;

/**
 * A unit of work on a work queue. Items with the same unique key are merged while queued, and
 * items with the same key never run at the same time.
 */
public abstract class WorkItem {

    public abstract String getUniqueKey();
}
