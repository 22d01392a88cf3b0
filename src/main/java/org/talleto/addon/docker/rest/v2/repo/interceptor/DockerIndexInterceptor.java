/*
 * Reacts to storage events on files named manifest.json or list.manifest.json in repos whose
 * configuration resolves to a Docker-group package type with API version V2. Create, copy and
 * delete each handle one item, and move handles both the source and the target. For each matching
 * item, the cached tags-list file is undeployed first, unless incremental tags-list indexing is
 * enabled. After that, two configuration flags decide whether a from-scratch catalog index is
 * queued, the catalog file is deleted, or nothing happens.
 */
package org.talleto.addon.docker.rest.v2.repo.interceptor;

import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.indexer.CatalogIndexWorkItem;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listens on docker repo changes to start an indexing job for the repo catalog
 */
public class DockerIndexInterceptor extends StorageInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(DockerIndexInterceptor.class);

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private DockerService dockerService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        handleItem(fsItem);
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        handleItem(targetItem);
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        // The source repo lost the manifest, so its tags list and catalog are refreshed too
        handleItem(sourceItem);
        handleItem(targetItem);
    }

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        handleItem(fsItem);
    }

    /**
     * The tags-list file is removed before the catalog step. Failures in that removal are caught
     * inside deleteCachedTagsFile, so the catalog step still runs.
     */
    private void handleItem(VfsItem fsItem) {
        if (shouldHandle(fsItem)) {
            deleteCachedTagsFile(fsItem);
            executeAsyncCatalogIndex(fsItem);
        }
    }

    /**
     * Folders and other file names are rejected before any repo configuration lookup. A null
     * config means the key is not a local, federated or cached repo, and the item is ignored. The
     * cast assumes that the mapper returns a DockerConfiguration for any Docker-group repo.
     */
    private boolean shouldHandle(VfsItem fsItem) {
        if (!fsItem.isFolder() && isDockerManifest(fsItem)) {
            LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(fsItem.getRepoKey());
            if (localConfig == null) {
                return false;
            }
            return localConfig.getPackageType().isDockerGroup() &&
                    ((DockerConfiguration) DockerPackageTypeConfigMapper.INSTANCE.map(localConfig.getPackageTypeConfig())).getDockerApiVersion() == DockerApiVersion.V2;
        }
        return false;
    }

    private boolean isDockerManifest(VfsItem<?> fsItem) {
        return "manifest.json".equals(fsItem.getName()) ||
                "list.manifest.json".equals(fsItem.getName());
    }

    /**
     * The incremental flag is checked first and overrides auto-calculation. With incremental on,
     * nothing happens. With incremental off and auto-calculation off, the existing catalog file is
     * deleted. With incremental off and auto-calculation on, a work item for the whole repo is
     * handed to the Docker service to run asynchronously.
     */
    private void executeAsyncCatalogIndex(VfsItem fsItem) {
        RepoPath catalogRepoPath = DockerUtil.getCatalogFilePath(fsItem.getRepoKey());
        boolean isAutoCalculationEnabled = ConstantValues.dockerCatalogAutoCalculation.getBoolean();
        boolean isIncrementalIndexEnabled = ConstantValues.dockerCatalogIncrementalIndexEnabled.getBoolean();
        if (isIncrementalIndexEnabled) {
            log.trace("Incremental catalog index is enabled. Skipping async catalog index for {}", fsItem.getRepoKey());
            return;
        }
        if (!isAutoCalculationEnabled) {
            log.trace("Auto calculation of Docker catalog index is disabled. Skipping async catalog index for {}"
                    , fsItem.getRepoKey());
            handleAutoCalculationDisabled(catalogRepoPath);
            return;
        }
        log.debug("Docker repo change detected. Executing async catalog index...");
        CatalogIndexWorkItem workItem = new CatalogIndexWorkItem(fsItem.getRepoKey());
        dockerService.executeAsyncCatalogIndexFromScratch(workItem);
    }

    /**
     * The existence check makes this a no-op when no catalog file has been written yet.
     */
    private void handleAutoCalculationDisabled(RepoPath catalogRepoPath) {
        if (repositoryService.exists(catalogRepoPath)) {
            log.trace("Deleting catalog index file {}", catalogRepoPath);
            repositoryService.undeploy(catalogRepoPath);
        }
    }

    /**
     * The tags file is only dropped when incremental tags-list indexing is off.
     */
    private void deleteCachedTagsFile(VfsItem fsItem) {
        if (ConstantValues.dockerTagsListIncrementalIndexEnabled.getBoolean()) {
            return;
        }
        try {
            log.debug("Deleting cached tags file from {}", fsItem.getPath());
            RepoPath repoPath = RepoPathFactory.create(fsItem.getRepoKey(), fsItem.getPath());
            // An empty path has no ancestor to derive a Docker repository from, so the method
            // stops there.
            if (repoPath.getPath().isEmpty()) {
                log.debug("Empty repo path: {}", repoPath);
                return;
            }
            // The ancestor of the manifest path at level 2 is taken as the Docker repository name
            // for building the tags-list file path.
            String dockerRepo = PathUtils.getAncesstor(repoPath.getPath(), 2);
            RepoPath tagsFileRepoPath = DockerUtil.getTagsListFilePath(fsItem.getRepoKey(), dockerRepo);
            if (repositoryService.exists(tagsFileRepoPath)) {
                repositoryService.undeploy(tagsFileRepoPath);
            }
        } catch (Exception e) {
            String errorMsg = "Failed to delete cached tags from " + fsItem.getRepoKey() + " - " + fsItem.getPath() + "with error";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
    }
}
