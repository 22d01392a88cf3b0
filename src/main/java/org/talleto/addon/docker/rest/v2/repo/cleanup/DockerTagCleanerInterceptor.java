/*
 * Reacts after an item is created, copied or moved. For copy and move it uses the target. It acts
 * only on non-folder manifest.json or list.manifest.json files in repositories whose package type
 * passes isDockerGroup with API version V2. A manifest that does not override an existing one goes
 * to deploy handling when max unique tags is above 0. One that does override goes to retention
 * handling when tag retention is above 1. Failures are logged and not rethrown.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup;

import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Intercepts create, copy and move events of manifest files and passes their tags to the cleanup service.
 */
public class DockerTagCleanerInterceptor extends StorageInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(DockerTagCleanerInterceptor.class);

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private DockerV2TagCleanupService cleanupService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        handleItem(fsItem);
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        // The copied item is handled at its new location, and the source is ignored.
        handleItem(targetItem);
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        handleItem(targetItem);
    }

    private void handleItem(VfsItem fsItem) {
        boolean isManifestOrManifestList = "manifest.json".equals(fsItem.getName()) ||
                "list.manifest.json".equals(fsItem.getName());
        if (fsItem.isFolder() || !isManifestOrManifestList) {
            return;
        }

        LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(fsItem.getRepoKey());
        // When no repository config is found for the key, the item is skipped.
        if (localConfig == null) {
            return;
        }

        if (localConfig.getPackageType().isDockerGroup() &&
                (DockerPackageTypeConfigMapper.INSTANCE.map(localConfig.getPackageTypeConfig()).getDockerApiVersion() == DockerApiVersion.V2)) {

            // The override check runs separately in each branch with opposite expectations. When
            // both calls agree, at most one service is called per item.
            if (DockerPackageTypeConfigMapper.INSTANCE.map(localConfig.getPackageTypeConfig()).getMaxUniqueTags() > 0 &&
                    !DockerUtil.isOverridesDockerManifestV2(fsItem, repositoryService, false)) {
                try {
                    DockerTag dockerTag = createDockerTag(fsItem);
                    cleanupService.handleDockerTagDeployed(dockerTag);
                } catch (Exception e) {
                    log.error("Handling deployment of a tag after create of item '{}' failed.", fsItem, e);
                }
            }

            // A retention of 0 or 1 skips retention handling entirely.
            if (DockerPackageTypeConfigMapper.INSTANCE.map(localConfig.getPackageTypeConfig()).getDockerTagRetention() > 1 &&
                    DockerUtil.isOverridesDockerManifestV2(fsItem, repositoryService, false)) {
                try {
                    DockerTag dockerTag = createDockerTag(fsItem);
                    cleanupService.handleDockerTagRetention(dockerTag);
                } catch (Exception e) {
                    log.error("Handling deployment of a tag after create of item '{}' failed.", fsItem, e);
                }
            }
        }
    }

    private DockerTag createDockerTag(VfsItem manifestFsItem) {
        // The tag comes from the manifest's folders, repo/image/tag/manifest.json. A path that is
        // too short throws, and the calling branch catches and logs it.
        return DockerTag.fromRepoPath(manifestFsItem.getRepoPath());
    }
}
