// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule.monitor;

/**
 * Tracks whether remote repositories are online; handed to the host's remote repositories.
 */
public interface OnlineMonitorService {
}
