// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

public enum QueueCursorType {
    INCREMENTAL_INDEX
}
