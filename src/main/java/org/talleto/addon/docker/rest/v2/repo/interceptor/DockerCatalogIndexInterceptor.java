/*
 * Watches storage events for Docker manifest files and starts a catalog reindex of the repository
 * they belong to. The create, copy, move and delete callbacks each pass the affected item to
 * handleItem. handleItem acts only when shouldHandle accepts the item: it must be a file named
 * manifest.json or list.manifest.json, in a local repository whose descriptor is of Docker type
 * with API version V2. For each accepted item, a work item keyed by its repository is handed to
 * DockerService's async catalog index. The two autowired services are the only state the class
 * keeps.
 */
package org.talleto.addon.docker.rest.v2.repo.interceptor;

import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.indexer.CatalogIndexWorkItem;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.DockerApiVersion;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Triggers an async Docker catalog index when a manifest changes in a local V2 Docker repository
 */
public class DockerCatalogIndexInterceptor extends StorageInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(DockerCatalogIndexInterceptor.class);

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DockerService dockerService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        handleItem(fsItem);
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem,
            MutableStatusHolder statusHolder, Properties properties,
            InterceptorMoveCopyContext ctx) {
        // A copy leaves the source repository unchanged, so only the target repository is
        // reindexed.
        handleItem(targetItem);
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        // The source repo lost the manifest, so its catalog is reindexed as well as the target's.
        handleItem(sourceItem);
        handleItem(targetItem);
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // The deleted item still carries its repository key, which is all the reindex needs.
        handleItem(fsItem);
    }

    private void handleItem(VfsItem fsItem) {
        if (shouldHandle(fsItem)) {
            log.debug("Docker repo change detected. Executing async catalog index...");
            // The work item holds only the repository key, so each accepted event reindexes the
            // whole repository's catalog. Two manifest events in the same repository submit two
            // separate work items.
            CatalogIndexWorkItem workItem = new CatalogIndexWorkItem(fsItem.getRepoKey());
            dockerService.executeAsyncCatalogIndexFromScratch(workItem);
        }
    }

    private boolean shouldHandle(VfsItem fsItem) {
        // The folder check and the name check need no lookup, so they run before the descriptor is
        // fetched.
        if (fsItem.isFolder() || !isDockerManifest(fsItem)) {
            return false;
        }

        LocalRepoDescriptor repoDescriptor = repositoryService.localRepoDescriptorByKey(fsItem.getRepoKey());
        // When no local descriptor matches the key, the event is ignored.
        if (repoDescriptor == null) {
            return false;
        }

        // Both conditions must hold, so Docker repositories on an API version other than V2 are
        // skipped.
        return repoDescriptor.getType() == RepoType.Docker && repoDescriptor.getDockerApiVersion() == DockerApiVersion.V2;
    }

    private boolean isDockerManifest(VfsItem<?> fsItem) {
        // Only the final name is compared, exactly and case-sensitively, so a manifest at any
        // depth of the repository matches.
        return "manifest.json".equals(fsItem.getName()) || "list.manifest.json".equals(fsItem.getName());
    }
}
