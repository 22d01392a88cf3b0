// Stand-in for the host's API: only the members the addon calls.
package org.talleto.metrics.framework.adoption.packages;

/**
 * Sub-feature labels of package feature-adoption events.
 */
public final class PackagesLabels {
    public static final String SUB_FEATURE_PACKAGE = "package";
    public static final String SUB_FEATURE_REMOTE_PACKAGE = "remote_package";

    private PackagesLabels() {
    }
}
