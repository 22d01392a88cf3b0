/*
 * Supplies Docker-specific repository type lookups for the addon helper base. Support is tied to
 * the config's package type reporting a Docker group, and each getter reads the package type from
 * the local or federated, remote, or virtual repository with the given key.
 * validateRepoIsNotBlackedOut raises NotFoundException for an unknown key or for a real repository
 * whose type config is blacked out.
 */
package org.talleto.addon.docker.rest.v2;

import org.talleto.addon.common.helper.AddonRepositoryTypeHelper;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.rest.exception.NotFoundException;
import org.springframework.stereotype.Component;

@Component
public class DockerV2RepositoryTypeHelper extends AddonRepositoryTypeHelper {

    @Override
    protected boolean supportEnabled(RepoConfig repoConfig) {
        return repoConfig.getPackageType().isDockerGroup();
    }

    @Override
    public RepoType getLocalRepoType(String repoKey) {
        return repoService.localOrFederatedRepositoryByKey(repoKey).getRepoConfig().getPackageType();
    }

    @Override
    public RepoType getRemoteRepoType(String repoKey) {
        return repoService.remoteRepositoryByKey(repoKey).getRepoConfig().getPackageType();
    }

    @Override
    public RepoType getVirtualRepoType(String repoKey) {
        return repoService.virtualRepositoryByKey(repoKey).getRepoConfig().getPackageType();
    }

    public void validateRepoIsNotBlackedOut(String repoKey) {
        RepoConfig repoConfig = repoService.getRepositoryConfigByKey(repoKey);
        if (repoConfig == null) {
            throw new NotFoundException("Repository '" + repoKey + "' not found");
        }
        // Only real repository configs are checked for the black-out flag; any other config kind
        // passes without a check.
        if (repoConfig instanceof RealRepoConfig realRepoConfig) {
            if (realRepoConfig.getRepoTypeConfig().isBlackedOut()) {
                throw new NotFoundException("Repository '" + repoKey + "' is blacked out.");
            }
        }
    }
}
