// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.addon;

/**
 * An add-on module of the host, looked up through the addons manager.
 */
public interface Addon {

    /**
     * True for the host's fallback implementation used when the real add-on is not installed.
     */
    boolean isDefault();
}
