// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.request.InternalRequestContext;

/** A repository that proxies a remote server and caches what it fetches. */
public interface RemoteRepo extends Repo {

    @Override
    RemoteRepoConfig getRepoConfig();

    String getUrl();

    boolean isStoreArtifactsLocally();

    /** The cache repository, or null when artifacts are not stored locally. */
    LocalCacheRepo getLocalCacheRepo();

    /** The unexpired cached file if any, else what the remote answers for the path. */
    RepoResource getInfo(InternalRequestContext context);
}
