// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common;

/**
 * Outcome (messages and errors) of a host operation.
 */
public interface StatusHolder {
}
