// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

/**
 * Settings of the hosted (cloud) deployment.
 */
public final class AolUtils {
    private AolUtils() {
    }

    /**
     * Whether Docker repositories are reached without per-repository DNS names; set with the system property
     * "talleto.docker.skipDockerDns" (off by default).
     */
    public static boolean skipDockerDns() {
        return Boolean.getBoolean("talleto.docker.skipDockerDns");
    }
}
