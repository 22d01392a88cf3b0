// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.talleto.common.addon.Addon;

/**
 * High-availability add-on: cluster-wide locks.
 */
public interface HaAddon extends Addon {

    /**
     * The named lock map shared by all nodes (created on first use).
     */
    <T> ConflictsGuard<T> getConflictsGuard(String mapName);
}
