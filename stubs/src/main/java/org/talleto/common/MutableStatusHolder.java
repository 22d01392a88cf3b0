// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common;

/**
 * A {@link StatusHolder} that an operation (and its interceptors) add messages and errors to.
 */
public interface MutableStatusHolder extends StatusHolder {
}
