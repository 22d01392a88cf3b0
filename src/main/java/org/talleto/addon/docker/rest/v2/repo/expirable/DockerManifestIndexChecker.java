package org.talleto.addon.docker.rest.v2.repo.expirable;

import jakarta.annotation.Nonnull;

import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.CacheExpiryChecker;
import org.jfrog.repomd.util.PathUtils;

/**
 * Checker for docker manifests to decide if they should be saved in the expirable local folder
 */
public class DockerManifestIndexChecker implements CacheExpiryChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // We expire the manifest only if it is a versioned manifest and not a digest manifest
        // since its digest is immutable.
        return DockerUtil.isManifestPath(path) && !DockerUtil.isDigestDirectory(PathUtils.getParent(path));
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        // Items under the `_uploads` folder are locally generated
        return path.contains("/_uploads/");
    }

    @Override
    public RepoType[] getTypes() {
        return new RepoType[]{RepoType.Docker, RepoType.OCI, RepoType.HelmOCI};
    }
}
