/*
 * Tracks, for one Docker item in a virtual repository (identified by repo key, image name, digest
 * and file type), which real repositories hold it, by reading and updating the shared DockerCache
 * index. The DockerCache is looked up once when the object is built, and each method works only
 * when the enabled flag is true and that cache is non-null; otherwise reads return null and writes
 * do nothing.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual;

import jakarta.annotation.Nullable;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.DockerService;
import org.talleto.api.context.ContextHelper;
import org.jfrog.repomd.docker.util.cache.DockerCache;
import org.jfrog.repomd.docker.util.cache.DockerFileType;
import org.jfrog.repomd.docker.v2.model.DockerDigest;

@Slf4j
public class DockerVirtualCacheHandler {
    private final DockerCache dockerCache;
    private final String virtualRepoKey;
    private final DockerFileType dockerFileType;
    private final DockerDigest digest;
    private final String dockerRepo;
    private final boolean isVirtualBlobCacheEnabled;

    public DockerVirtualCacheHandler(String virtualRepoKey, DockerFileType dockerFileType, DockerDigest digest,
                                     String dockerRepo, boolean isVirtualBlobCacheEnabled) {
        this.dockerFileType = dockerFileType;
        this.digest = digest;
        this.dockerRepo = dockerRepo;

        // The context lookup runs even when caching is disabled, so the application context must
        // be available for the all-null instance too.
        DockerService dockerService = ContextHelper.get().beanForType(DockerService.class);
        dockerCache = dockerService.getDockerCache();
        this.isVirtualBlobCacheEnabled = isVirtualBlobCacheEnabled;
        this.virtualRepoKey = virtualRepoKey;
    }

    @Nullable
    public Set<String> getRealReposFromVirtualCache() {
        Set<String> res = null;

        if (isVirtualBlobCacheEnabled && dockerCache != null) {
            res = dockerCache.getReposIndexFromVirtualCache(virtualRepoKey, dockerRepo, digest, dockerFileType);
            if (res == null) {
                // This logs through dockerFileType and digest, so both must be non-null whenever
                // caching is enabled.
                log.trace("{} '{}' has no index entry in cache for repo '{}'",
                        dockerFileType.name().toLowerCase(), digest.filename(), virtualRepoKey);
            }
        }

        return res;
    }

    /**
     * Takes realRepoKey out of this item's virtual index entry.
     */
    public void deleteFromVirtualCacheIfNeeded(String realRepoKey) {
        if (isVirtualBlobCacheEnabled && dockerCache != null) {
            dockerCache.removeRepoFromVirtualIndexCache(virtualRepoKey, dockerRepo, digest, realRepoKey, dockerFileType);
        }
    }

    public void addToVirtualCacheIfNeeded(String realRepoKey) {
        if (isVirtualBlobCacheEnabled && dockerCache != null) {
            dockerCache.addRepoToVirtualIndexCache(virtualRepoKey, dockerRepo, digest, realRepoKey, dockerFileType);
        }
    }
}
