// Stand-in for the host's API: only the members the addon calls.
package org.talleto.async;

/**
 * The host's executor of {@link Async} calls and work queues.
 */
public interface AsyncExecutor {
}
