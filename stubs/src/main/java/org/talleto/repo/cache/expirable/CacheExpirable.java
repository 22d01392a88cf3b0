// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.cache.expirable;

import org.talleto.repo.LocalCacheRepo;

/** Decides whether a cached path expires (is re-checked against the remote after the retrieval period). */
public interface CacheExpirable {

    boolean isExpirable(LocalCacheRepo localCacheRepo, String path);
}
