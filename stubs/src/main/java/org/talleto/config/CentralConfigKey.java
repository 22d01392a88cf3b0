// Stand-in for the host's API: only the members the addon calls.
package org.talleto.config;

/**
 * Parts of the central configuration a reloadable bean can listen on.
 */
public enum CentralConfigKey {
    none
}
