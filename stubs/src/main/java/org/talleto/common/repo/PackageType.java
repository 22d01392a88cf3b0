// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.repo;

public enum PackageType {
    DOCKER, OCI, HELMOCI
}
