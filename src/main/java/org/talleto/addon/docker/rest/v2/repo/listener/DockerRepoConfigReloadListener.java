/*
 * Reacts to a reload of repository configuration by acting on Docker-group repositories whose
 * settings changed in an update. onRepoConfigReload hands the same change set to three handlers in
 * turn. Each handler keeps only REPO_UPDATE changes of its repository kind, narrows them to
 * Docker-group packages that differ in a relevant way, then acts on the repo key. Local and
 * federated repos with changed include/exclude patterns get an asynchronous catalog index from
 * scratch, virtual repos whose aggregated list changed lose their Docker cache entries, and remote
 * repos with changed patterns have their cache repository's .jfrog folder zapped.
 */
package org.talleto.addon.docker.rest.v2.repo.listener;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.indexer.CatalogIndexWorkItem;
import org.talleto.api.repo.RepositoryService;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChangeReload;
import org.talleto.repo.RepoConfigChangesReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.spring.RepoConfigChangeListener;
import org.jfrog.repomd.docker.util.cache.DockerCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DockerRepoConfigReloadListener implements RepoConfigChangeListener {

    /**
     * Supplies the Docker cache for virtual-repo invalidation and runs catalog indexing for local
     * and federated repos.
     */
    private final DockerService dockerService;
    /**
     * Used only to zap the metadata of remote repos.
     */
    private final RepositoryService repositoryService;

    @Autowired
    public DockerRepoConfigReloadListener(DockerService dockerService, RepositoryService repositoryService) {
        this.dockerService = dockerService;
        this.repositoryService = repositoryService;
    }

    @Override
    public void onRepoConfigReload(RepoConfigChangesReload repoConfigChangesReload) {
        // Each handler filters the full change set on its own and shares no state with the others,
        // but an exception thrown by an earlier handler stops the later ones from running.
        handleLocalAndFederatedRepos(repoConfigChangesReload);
        handleVirtualRepos(repoConfigChangesReload);
        handleRemoteRepos(repoConfigChangesReload);
    }

    /**
     * Should invalidate the cache only if the list of repositories aggregated by a virtual repo changed.
     *
     * @param newRepoConfig New VirtualRepoConfig after the change.
     * @param oldRepoConfig Old VirtualRepoConfig before the change.
     * @return Indication of whether the cache should be invalidated.
     */
    @VisibleForTesting
    boolean shouldInvalidateVirtualCache(VirtualRepoConfig newRepoConfig,
        VirtualRepoConfig oldRepoConfig) {

        // Order of refs is ignored but repeats count, because isEqualCollection compares element
        // counts: [a, b] to [b, a] keeps the cache, while [a, b] to [a, b, b] or to [a]
        // invalidates it.
        List<String> reposInOldVirtual = oldRepoConfig.getRepoTypeConfig().getRepositoryRefs();
        List<String> reposInNewVirtual = newRepoConfig.getRepoTypeConfig().getRepositoryRefs();
        return !CollectionUtils.isEqualCollection(reposInOldVirtual, reposInNewVirtual);
    }

    private void invalidateCache(String virtualRepoKey) {
        DockerCache dockerCache = dockerService.getDockerCache();
        // With no Docker cache there is nothing to invalidate, so the call does nothing.
        if (dockerCache != null) {
            log.debug("Virtual repo '{}' structure was modified, deleting virtual blob index cache",
                    virtualRepoKey);
            dockerCache.invalidateEntriesOfVirtualRepo(virtualRepoKey);
        }
    }

    /**
     * Checks if include/exclude patterns were changed between the old and the new RepoConfig object.
     */
    @VisibleForTesting
    boolean hasDifferentIncludeOrExcludePatterns(RepoConfig newRepoConfig,
        RepoConfig oldRepoConfig) {
        // Exclude is compared before include and evaluation stops at the first difference, so a
        // change in either one is enough.
        return hasDifferentExcludePattern(newRepoConfig, oldRepoConfig) ||
                hasDifferentIncludePattern(newRepoConfig, oldRepoConfig);
    }

    private boolean hasDifferentIncludePattern(RepoConfig newRepoConfig, RepoConfig oldRepoConfig) {
        String oldPattern = oldRepoConfig.getBaseConfig().getIncludesPattern();
        String newPattern = newRepoConfig.getBaseConfig().getIncludesPattern();
        // StringUtils.equals is null-safe: two null patterns count as equal, while null against ""
        // counts as a change.
        return !StringUtils.equals(oldPattern, newPattern);
    }

    private boolean hasDifferentExcludePattern(RepoConfig newRepoConfig, RepoConfig oldRepoConfig) {
        String oldPattern = oldRepoConfig.getBaseConfig().getExcludesPattern();
        String newPattern = newRepoConfig.getBaseConfig().getExcludesPattern();
        return !StringUtils.equals(oldPattern, newPattern);
    }

    /**
     * Executes a full-index of a Docker repository asynchronously if it is a Docker Local or Federated
     * repository and if its include/exclude patterns were modified.
     *
     * @param repoConfigChangesReload list of RepoConfigChangeReload
     */
    private void handleLocalAndFederatedRepos(RepoConfigChangesReload repoConfigChangesReload) {
        // Only REPO_UPDATE entries are taken, so creating or deleting a repository triggers
        // nothing here; each reload wrapper is unwrapped to its RepoConfigChange.
        List<RepoConfigChange> localAndFederatedRepoConfigChanges =
                repoConfigChangesReload.filterBy(
                        Set.of(RepoDetailsType.LOCAL, RepoDetailsType.FEDERATED),
                        RepoConfigChange.ConfigAction.REPO_UPDATE
                ).stream()
                .map(RepoConfigChangeReload::getRepoConfigChange).toList();

        // The Docker test reads the new config, and a null new config is skipped before the
        // pattern comparison dereferences it.
        localAndFederatedRepoConfigChanges.stream()
                .filter(repoConfigChange -> repoConfigChange.getNewRepoConfig() != null &&
                        repoConfigChange.getNewRepoConfig().getPackageType().isDockerGroup())
                .filter(repoConfigChange -> hasDifferentIncludeOrExcludePatterns(
                        repoConfigChange.getNewRepoConfig(),
                        repoConfigChange.getOldRepoConfig()))
                .map(RepoConfigChange::getRepoKey)
                .forEach(this::calculateRepoCatalog);
    }

    /**
     * Invalidates the virtual repo cache only if the current package is a Docker repo and if
     * its list of aggregated repositories was changed.
     *
     * @param repoConfigChangesReload list of RepoConfigChangeReload
     */
    private void handleVirtualRepos(RepoConfigChangesReload repoConfigChangesReload) {
        List<RepoConfigChange> virtualRepoConfigChanges =
                repoConfigChangesReload.filterBy(
                        RepoDetailsType.VIRTUAL,
                        RepoConfigChange.ConfigAction.REPO_UPDATE
                ).stream()
                .map(RepoConfigChangeReload::getRepoConfigChange).toList();

        // Here the Docker test reads the old config, and the new config must be non-null before
        // both are cast to VirtualRepoConfig for the ref comparison.
        virtualRepoConfigChanges.stream()
                .filter(repoConfigChange -> repoConfigChange.getOldRepoConfig() != null &&
                        repoConfigChange.getOldRepoConfig().getPackageType().isDockerGroup())
                .filter(repoConfigChange -> repoConfigChange.getNewRepoConfig() != null &&
                        shouldInvalidateVirtualCache((VirtualRepoConfig) repoConfigChange.getNewRepoConfig(),
                                (VirtualRepoConfig) repoConfigChange.getOldRepoConfig()))
                .map(RepoConfigChange::getRepoKey)
                .forEach(this::invalidateCache);
    }

    /**
     * Zaps the .jfrog metadata folder of the <b>repo-name-cache</b> repository of a Docker remote repo
     * whose include/exclude patterns were modified.
     *
     * @param repoConfigChangesReload list of RepoConfigChangeReload
     */

    private void handleRemoteRepos(RepoConfigChangesReload repoConfigChangesReload) {
        List<RepoConfigChange> remoteRepoConfigChanges =
                repoConfigChangesReload.filterBy(
                        RepoDetailsType.REMOTE,
                        RepoConfigChange.ConfigAction.REPO_UPDATE
                ).stream()
                .map(RepoConfigChangeReload::getRepoConfigChange).toList();

        // As with virtual repos, the Docker test reads the old config, and the pattern comparison
        // then reads both old and new configs.
        remoteRepoConfigChanges.stream()
                .filter(repoConfigChange -> repoConfigChange.getOldRepoConfig() != null &&
                        repoConfigChange.getOldRepoConfig().getPackageType().isDockerGroup())
                .filter(repoConfigChange -> hasDifferentIncludeOrExcludePatterns(
                        repoConfigChange.getNewRepoConfig(),
                        repoConfigChange.getOldRepoConfig()))
                .map(RepoConfigChange::getRepoKey)
                .forEach(this::invalidateRemoteCache);
    }

    private void invalidateRemoteCache(String remoteRepoKey) {
        log.debug("Include/exclude patterns were modified for repo '{}', triggering catalog calculation",
                remoteRepoKey);
        // The metadata sits in a companion repository keyed by the remote key plus "-cache": for
        // remote repo docker-hub the zapped path is .jfrog/ in docker-hub-cache.
        RepoPath metadataRepoPath = RepoPathFactory.create(remoteRepoKey + "-cache", ".jfrog/");
        repositoryService.zap(metadataRepoPath);
    }

    /**
     * Executes catalog index from scratch for the given repo asynchronously.
     *
     * @param repoKey Repo for which to calculate catalog
     */
    private void calculateRepoCatalog(String repoKey) {
        log.debug("Include/exclude patterns were modified for repo '{}', triggering catalog calculation",
                repoKey);
        // A fresh work item is built for each repo key, and DockerService runs the indexing
        // asynchronously, so this listener returns before the catalog is rebuilt.
        CatalogIndexWorkItem workItem = new CatalogIndexWorkItem(repoKey);
        dockerService.executeAsyncCatalogIndexFromScratch(workItem);
    }

}
