// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.cache.expirable;

import org.talleto.descriptor.repo.RepoType;

/** A checker for index files, which may also count as metadata. */
public abstract class IndexChecker implements CacheExpiryChecker {

    /** Whether the path is a metadata file; none by default. */
    public boolean isMetadata(RepoType repoType, String repoKey, String path) {
        return false;
    }
}
