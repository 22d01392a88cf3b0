/*
 * Marks referrers.json files as expirable only in Docker group repositories, and treats paths
 * under .jfrog/ as locally generated, for Docker, OCI and HelmOCI types.
 */
package org.talleto.addon.docker.rest.v2.repo.expirable;

import jakarta.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.springframework.stereotype.Component;

@Component
public class OciReferrersIndexChecker extends IndexChecker {
    @Override
    public RepoType[] getTypes() {
        return new RepoType[]{RepoType.Docker, RepoType.OCI, RepoType.HelmOCI};
    }

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // In a non-group repository this is always false, even for a referrers.json path.
        return repoType.isDockerGroup() && path.endsWith("referrers.json");
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        // Items under the `.jfrog` folder are locally generated
        return path.startsWith(".jfrog/");
    }

}
