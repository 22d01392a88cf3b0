// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule;

/**
 * The user a job runs as.
 */
public enum TaskUser {
    SYSTEM
}
