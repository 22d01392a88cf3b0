/*
 * Tells the cache whether a path may expire. The answer is true only for Docker-type cache
 * repositories whose path ends with manifest.json, and false otherwise.
 */
package org.talleto.addon.docker.rest.v2.repo.expirable;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

public class DockerManifestCacheExpirable implements CacheExpirable {

    @Override
    public boolean isExpirable(LocalCacheRepo localCacheRepo, String path) {
        boolean dockerSupport = localCacheRepo.getDescriptor().getType().equals(
                RepoType.Docker);
        // A suffix test, so any file name ending in manifest.json matches.
        if (dockerSupport && path.endsWith("manifest.json")) {
            return true;
        }
        return false;
    }
}
