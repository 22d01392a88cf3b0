// Stand-in for the maker's Docker library: only the members the addon calls.
package com.jfrog.ph.acl.virtual.resolution;

/**
 * A repository taking part in virtual resolution (the host's local and remote repositories are ones).
 */
public interface PackageRepo {

    String getKey();
}
