package org.talleto.addon.docker.rest.v2.repo.expirable;

import jakarta.annotation.Nonnull;

import java.util.regex.Pattern;

import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Docker tags index checker for decide if it should be saved in the expirable local folder
 */
public class DockerTagsIndexChecker extends IndexChecker {

    /**
     * Matches "_uploads" as a whole path segment anywhere in the path, for example
     * "img/_uploads/x" or "_uploads".
     */
    private static final Pattern tmpPattern = Pattern.compile("(^|.*/)\\b_uploads\\b($|/.*)");

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // Any path ending in these names matches, whatever its directory.
        return path.endsWith("tags.json") || path.endsWith("tags_v2.json");
    }

    /**
     * Decide if the path is metadata or not.
     * Tags files are metadata only in Docker V1 group repositories
     */
    @Override
    public boolean isMetadata(RepoType repoType, String repoKey, String path) {
        if (repoType.isDockerGroup()) {
            RepoConfig repoConfig = repositoryService.repoConfigByKey(repoKey);
            // An unknown repository key is treated as not metadata.
            if (repoConfig == null) {
                return false;
            }
            DockerConfiguration dockerConfiguration = (DockerConfiguration) DockerPackageTypeConfigMapper.INSTANCE.
                    map(repoConfig.getPackageTypeConfig());
            // Only Docker V1 group repositories treat tags files as metadata; V2 groups never do.
            return dockerConfiguration.getDockerApiVersion() == DockerApiVersion.V1 && isExpirable(repoType, repoKey, path);
        }
        return false;
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return isLocalGeneratedPatternMatches(path);
    }

    boolean isLocalGeneratedPatternMatches(@Nonnull String path) {
        // Items under the `_uploads` or `.jfrog` folders are locally generated
        return tmpPattern.matcher(path).matches() || path.startsWith(".jfrog/");
    }

    @Override
    public RepoType[] getTypes() {
        return new RepoType[]{RepoType.Docker, RepoType.OCI, RepoType.HelmOCI};
    }
}
