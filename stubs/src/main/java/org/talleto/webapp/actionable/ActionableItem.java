// Stand-in for the host's API: only the members the addon calls.
package org.talleto.webapp.actionable;

/**
 * An item of the browse tree that actions can work on.
 */
public interface ActionableItem {
}
