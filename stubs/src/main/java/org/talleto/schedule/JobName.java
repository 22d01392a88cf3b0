// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule;

public enum JobName {
    DOCKER_V2_TAG_CLEANUP, DOCKER_TAG_ORPHAN_LAYER_CLEANUP
}
