package org.talleto.addon.docker;

import jakarta.annotation.Nonnull;

import java.io.IOException;

import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.addon.docker.rest.DockerTokenCacheKey;
import org.talleto.common.addon.Addon;
import org.talleto.repo.RepoPath;

/**
 * The Docker addon as the host and the REST layer see it (looked up with
 * {@code addonsManager.addonByType(DockerAddon.class)}).
 */
public interface DockerAddon extends Addon {

    /**
     * Cleans the upload folder {@code uploadsPath} of {@code repoKey}, on a work queue when {@code async}.
     */
    void cleanup(String repoKey, String uploadsPath, boolean async);

    /**
     * The info model of a stored manifest (or manifest list); sizes become human readable when asked.
     */
    DockerV2InfoModel getDockerV2Model(RepoPath manifestPath, boolean convertSizeToHumanReadable)
            throws IOException, IllegalArgumentException;

    /**
     * A token from the remote repository's token realm; null when no remote repository has the key's repoKey.
     */
    String fetchDockerAuthToken(DockerTokenCacheKey tokenCacheKey);

    void dockerV2promote(String repoKey, DockerV2Promotion promotion);

    UserReadableFilesCache getBlobsRepoPathCache();

    boolean isDockerManifestFolder(@Nonnull RepoPath repoPath);
}
