// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.common.helper;

import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.service.InternalRepositoryService;

/**
 * Tells what kind a repository is, counting only repositories of the package types the addon
 * supports.
 */
public abstract class AddonRepositoryTypeHelper {

    @Autowired
    protected InternalRepositoryService repoService;

    protected abstract boolean supportEnabled(RepoConfig repoConfig);

    public abstract RepoType getLocalRepoType(String repoKey);

    public abstract RepoType getRemoteRepoType(String repoKey);

    public abstract RepoType getVirtualRepoType(String repoKey);

    /** Local or federated. */
    public boolean isLocal(String repoKey) {
        return supported(repoService.localOrFederatedRepoConfigByKey(repoKey));
    }

    public boolean isRemote(String repoKey) {
        return supported(repoService.remoteRepoConfigByKey(repoKey));
    }

    public boolean isVirtual(String repoKey) {
        return supported(repoService.getVirtualRepoConfigByKey(repoKey));
    }

    private boolean supported(RepoConfig repoConfig) {
        return repoConfig != null && supportEnabled(repoConfig);
    }
}
