// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.model.LocalCacheRepoConfig;

/** The storage of a remote repository ("<remote key>-cache"). */
public interface LocalCacheRepo extends LocalRepo<LocalCacheRepoDescriptor, LocalCacheRepoConfig> {
}
