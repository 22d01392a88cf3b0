// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.access;

/**
 * Injected by the authentication filter, which calls none of its members.
 */
public interface AccessService {
}
