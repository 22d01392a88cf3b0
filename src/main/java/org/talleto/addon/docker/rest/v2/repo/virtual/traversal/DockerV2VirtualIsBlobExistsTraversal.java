/*
 * Checks whether a blob exists across the members of a virtual repo, calling isBlobExists on each.
 * When the virtual repo has a default deployment repo, every other local repo is dropped before
 * the search. Remote repos and other non-local repos are always kept. If looking up the default
 * repo throws, the search runs over the full set.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.traversal;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.HttpHeaders;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualResponsesModel;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.jfrog.repomd.docker.v2.model.DockerDigest;

@Slf4j
public class DockerV2VirtualIsBlobExistsTraversal extends DockerV2VirtualTraversal {

    public DockerV2VirtualIsBlobExistsTraversal(String virtualRepoKey, HttpHeaders httpHeaders, String dockerRepo,
                                                DockerDigest digest) {
        // No cache handler is passed, so existence checks always go to the member repos.
        super(virtualRepoKey, httpHeaders,
                dockerHandler -> dockerHandler.isBlobExists(dockerRepo, digest));
    }

    @Override
    protected void executeOnRepos(@Nonnull Set<RepoConfig> allNonCachedRepoConfigs,
                                  DockerVirtualResponsesModel responsesModel) {
        // Of the local repos, only the default deployment repo is searched
        try {
            // repoService and virtualRepoKey are inherited from the base traversal.
            String defaultDeploymentRepo = repoService.getDefaultDeploymentRepoKey(virtualRepoKey);
            if (StringUtils.isNotBlank(defaultDeploymentRepo)) {
                log.debug("Found default deployment repo {} for the virtual repo {}, optimizing blob search",
                        defaultDeploymentRepo, virtualRepoKey);
                // removeIf changes the caller's set. Example: locals L1 and L2 with default L2,
                // plus remote R, leaves L2 and R. If the default key matches none of the members,
                // every local repo is removed.
                allNonCachedRepoConfigs.removeIf(repoConfig -> RepoDetailsType.LOCAL.equals(repoConfig.getRepoType()) && !repoConfig.getKey().equals(defaultDeploymentRepo));
            }
        } catch (Exception e) {
            // The broad catch means any lookup failure only drops the optimization and does not
            // fail the request.
            log.debug("Failed to find default deployment repo for the virtual repo {}. Searching blob in all sub repositories",
                    virtualRepoKey);
        }
        super.executeOnRepos(allNonCachedRepoConfigs, responsesModel);
    }
}
