// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.repo;

import java.util.List;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.resource.ResourceStreamHandle;

/**
 * Config lookups by key return null when there is no such repository (of that kind).
 */
public interface RepositoryService extends RepositoryConfigService {

    boolean exists(RepoPath repoPath);

    FileInfo getFileInfo(RepoPath repoPath);

    Properties getProperties(RepoPath repoPath);

    ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath);

    BasicStatusHolder undeploy(RepoPath repoPath);

    // Removes the cached content under the path.
    void zap(RepoPath repoPath);

    // The given properties are set on the copied target.
    MoveMultiStatusHolder copy(RepoPath from, RepoPath to, boolean dryRun, boolean failFast, boolean overwrite,
            boolean atomic, Properties addProperties, boolean asSystem);

    // Like copy, with a remote repository's cache as the target.
    MoveMultiStatusHolder copyToCache(RepoPath from, RepoPath to, boolean dryRun, boolean failFast, boolean overwrite,
            boolean atomic, Properties addProperties, boolean asSystem);

    RepoConfig repoConfigByKey(String repoKey);

    LocalConfig localOrFederatedRepoConfigByKey(String repoKey);

    LocalConfig localFederatedOrCachedRepoConfigByKey(String repoKey);

    LocalConfig federatedRepoConfigByKey(String repoKey);

    RemoteRepoConfig remoteRepoConfigByKey(String repoKey);

    LocalRepoDescriptor localRepoDescriptorByKey(String repoKey);

    List<LocalConfig> getLocalFederatedAndCachedRepoConfigs();

    // Whether the repository of the path (local, federated or cache) accepts the path.
    boolean isLocalFederatedOrCachedRepoPathAccepted(RepoPath repoPath);
}
