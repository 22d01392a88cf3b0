/*
 * Marks a failure that the queue registrar turns into a QueueEventException for the batch, instead
 * of swallowing it.
 */
package org.talleto.addon.docker.event;

public class DockerQueueEventException extends RuntimeException {
    public DockerQueueEventException(String message) {
        super(message);
    }
}
