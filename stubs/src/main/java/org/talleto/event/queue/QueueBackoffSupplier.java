// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

import lombok.Value;

/**
 * Retry delay of a failed batch: {@code initialDelaySecs * multiplier^retry} seconds.
 */
@Value
public class QueueBackoffSupplier {
    int multiplier;
    int initialDelaySecs;
}
