// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.security;

// Ordered from weakest to strongest.
public enum PermissionHeuristicScore {
    readNotAllowed, readAllowed
}
