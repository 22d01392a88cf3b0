// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

public interface QueueService {

    /**
     * Drops the pending events and moves the cursor of the repository's queue to the end of the
     * event log; does nothing when no such queue is registered.
     */
    void resetQueueIfExist(String repoKey, QueueCursorType cursorType, String variant);
}
