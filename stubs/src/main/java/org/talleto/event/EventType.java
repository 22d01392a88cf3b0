// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event;

/**
 * Kind of change an event-log entry records.
 */
public enum EventType {
    create, delete, update
}
