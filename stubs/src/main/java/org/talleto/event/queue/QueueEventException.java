// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

import lombok.Getter;

/**
 * Thrown by a queue implementor to mark the batch starting at this event as failed, so the queue
 * can retry it.
 */
@Getter
public class QueueEventException extends RuntimeException {
    private final transient QueueEvent event;

    public QueueEventException(QueueEvent event, String message) {
        super(message);
        this.event = event;
    }
}
