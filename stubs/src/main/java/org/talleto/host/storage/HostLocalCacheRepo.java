// Stand-in for the host: a remote repository's cache ("<remote key>-cache"), whose expirable files expire.
package org.talleto.host.storage;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.FileResource;

/**
 * A cached file expires once it was last fetched or confirmed more than the retrieval period ago (system property
 * "talleto.retrievalCachePeriodSecs", default 7200) and the expiry beans call its path expirable.
 */
class HostLocalCacheRepo extends HostLocalRepo<LocalCacheRepoDescriptor, LocalCacheRepoConfig>
        implements LocalCacheRepo {

    HostLocalCacheRepo(HostRepositoryService service, LocalCacheRepoConfig config, LocalCacheRepoDescriptor descriptor) {
        super(service, config, descriptor);
    }

    boolean isExpired(StoredNode node) {
        long periodMillis = Long.getLong("talleto.retrievalCachePeriodSecs", 7200) * 1000;
        return System.currentTimeMillis() - node.updated > periodMillis && service.isExpirable(this, node.path);
    }

    /** An expired file comes wrapped in an ExpiredRepoResource (not found, but holding the old copy). */
    @Override
    protected RepoResource resource(StoredNode node) {
        FileResource resource = new FileResource(node.fileInfo());
        if (!isExpired(node)) {
            return resource;
        }
        resource.setExpired(true);
        return new ExpiredRepoResource(resource);
    }
}
