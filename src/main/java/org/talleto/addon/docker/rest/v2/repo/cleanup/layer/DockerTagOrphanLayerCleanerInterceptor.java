/*
 * Queues Docker tag paths for later orphan-layer cleanup whenever an item is created, copied or
 * moved into storage. All three hooks funnel into handleItem, which asks
 * DockerUtil.isOverridesDockerManifestV2 about the resulting item and, only when it returns true,
 * hands the item's repo path to the cleanup service. Create passes the promote flag as false,
 * while copy and move pass true.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup.layer;

import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.springframework.beans.factory.annotation.Autowired;

public class DockerTagOrphanLayerCleanerInterceptor extends StorageInterceptorAdapter {
    private final RepositoryService repositoryService;
    private final DockerTagOrphanLayerCleanupService cleanupService;

    @Autowired
    public DockerTagOrphanLayerCleanerInterceptor(RepositoryService repositoryService,
            DockerTagOrphanLayerCleanupService cleanupService) {
        this.repositoryService = repositoryService;
        this.cleanupService = cleanupService;
    }

    @Override
    public void afterCreate(VfsItem<?> fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // A fresh upload is not a promotion, so the check runs with the promote flag false.
        handleItem(fsItem, false);
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        // The target item is checked, since that is the manifest now occupying the destination
        // path; the source is ignored.
        handleItem(targetItem, true);
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        handleItem(targetItem, true);
    }

    /**
     * Shared by all three hooks; isPromote separates copy or move (true) from create (false).
     */
    private void handleItem(VfsItem<?> fsItem, boolean isPromote) {
        if (DockerUtil.isOverridesDockerManifestV2(fsItem, repositoryService, isPromote)) {
            // The service method is declared @Async with delayUntilAfterCommit, so the path may be
            // queued only after the surrounding transaction commits.
            cleanupService.addOrphanLayersCleanupTask(fsItem.getRepoPath());
        }
    }
}
