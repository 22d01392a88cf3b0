// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security;

public enum ArtifactoryPermission {
    READ
}
