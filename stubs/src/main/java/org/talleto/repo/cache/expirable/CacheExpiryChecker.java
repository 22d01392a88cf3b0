// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.cache.expirable;

import org.talleto.descriptor.repo.RepoType;

/** Per package type: which cached paths expire and which are generated locally (never fetched). */
public interface CacheExpiryChecker {

    boolean isExpirable(RepoType repoType, String repoKey, String path);

    boolean isLocalGenerated(RepoType repoType, String repoKey, String path);

    /** The package types this checker applies to. */
    RepoType[] getTypes();
}
