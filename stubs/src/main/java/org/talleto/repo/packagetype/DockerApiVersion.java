// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.packagetype;

public enum DockerApiVersion {
    V1, V2
}
