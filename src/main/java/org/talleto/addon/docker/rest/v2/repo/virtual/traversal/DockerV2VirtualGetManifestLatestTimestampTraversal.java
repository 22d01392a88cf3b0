/*
 * Resolves a manifest tag to the copy with the newest Last-Modified time among the member repos,
 * working in up to three rounds. In each of the first two rounds it sends a HEAD to a subset of
 * repos. Each OK response's timestamp is stored with its handler in the shared responses model.
 * The real executor then tries those handlers from newest to oldest until one succeeds. The first
 * round covers repos with priority resolution. The second covers the remaining repos, minus
 * remotes that are not smart repos. The last round falls back to those remotes and takes the first
 * hit, with no timestamp comparison. The caller's repo set is changed along the way.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.traversal;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerHandlerExecutor;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualResponsesModel;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.RealRepoConfigType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.service.SmartRepoService;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;

@Slf4j
public class DockerV2VirtualGetManifestLatestTimestampTraversal extends DockerV2VirtualTraversal {

    private final SmartRepoService smartRepoService;

    private final String dockerRepo;
    private final String reference;

    public DockerV2VirtualGetManifestLatestTimestampTraversal(String virtualRepoKey,
                                                              HttpHeaders httpHeaders,
                                                              String dockerRepo, String reference, DockerHandlerExecutor handlerExecutor) {
        super(virtualRepoKey, httpHeaders, handlerExecutor);
        this.reference = reference;
        this.dockerRepo = dockerRepo;
        // The service is fetched from the application context in the constructor, so a context
        // must be available before this traversal is built.
        smartRepoService = ContextHelper.get().beanForType(SmartRepoService.class);
    }

    @Override
    protected void executeOnRepos(@Nonnull Set<RepoConfig> allNonCachedRepoConfigs,
                                  DockerVirtualResponsesModel responsesModel) {
        log.debug("Resolving latest manifest by last modified timestamp in locals and smart remotes first");
        // The handler records timestamps as a side effect while still returning the HEAD response.
        // Timestamps are keys in milliseconds, so when two repos report the same time, the repo
        // visited later replaces the earlier one.
        DockerHandlerExecutor headManifestHandler = dockerV2RepoHandler -> {
            Response manifestResponse = dockerV2RepoHandler.headManifest(dockerRepo, reference);
            // Do not consider the response if no manifest found
            if (manifestResponse != null && manifestResponse.getStatus() == HttpStatus.SC_OK) {
                Date lastModified = manifestResponse.getLastModified();
                if (lastModified != null) {
                    responsesModel.getResponsesByTimestamp().put(lastModified.getTime(), dockerV2RepoHandler);
                } else {
                    log.debug("Received response without last modified header from repo {}, ignoring it for latest manifest resolution",
                            dockerV2RepoHandler.repoKey());
                }
            }
            return manifestResponse;
        };

        // Search first in the repos with priority resolution
        Set<RepoConfig> prioritizedRepos = allNonCachedRepoConfigs.stream()
                .filter(repoConfig -> ((RealRepoConfigType) repoConfig.getRepoTypeConfig()).isPriorityResolution())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // The filter above casts each repo's type config to RealRepoConfigType, which requires
        // every config in the set to be of that type. returnFirstFound is false here so that every
        // prioritized repo is probed and its timestamp collected before the comparison.
        executeOnRepos(headManifestHandler, responsesModel, prioritizedRepos,
                dockerVirtualCacheHandler, false);
        // Get manifest based on latest timestamp
        if (getLatestManifest(responsesModel, dockerHandlerExecutor)) {
            return;
        }

        // Removing the prioritized repos from the caller's set means the later rounds never probe
        // them again.
        allNonCachedRepoConfigs.removeAll(prioritizedRepos);
        // Filter out remote repos that are not enabled as smart repos
        Set<RepoConfig> notSmartRemoteRepoConfigsSet = (allNonCachedRepoConfigs.stream()
                .filter(repoConfig -> RepoDetailsType.REMOTE.equals(repoConfig.getRepoType()) && !smartRepoService.isSmartRepo(repoConfig.getKey()))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        // Example: priority local A, local B, smart remote C and non-smart remote D. The first
        // round probes A. The second round probes B and C. The fallback tries only D.
        allNonCachedRepoConfigs.removeAll(notSmartRemoteRepoConfigsSet);

        executeOnRepos(headManifestHandler, responsesModel, allNonCachedRepoConfigs,
                dockerVirtualCacheHandler, false);
        // Get manifest based on latest timestamp
        if (getLatestManifest(responsesModel, dockerHandlerExecutor)) {
            return;
        }

        // Fallback to search in the remote repositories that are not smart repos
        super.executeOnRepos(dockerHandlerExecutor, responsesModel, notSmartRemoteRepoConfigsSet,
                dockerVirtualCacheHandler, true);
    }

    /**
     * The success flag may hold a HEAD response from the probe loop, so it is cleared first.
     * Otherwise a HEAD result could pass for the manifest. Example: timestamps 100, 300 and 200.
     * The handler at 300 is executed first; if it fails, 200 is tried, then 100.
     */
    private boolean getLatestManifest(DockerVirtualResponsesModel responsesModel, DockerHandlerExecutor dockerHandlerExecutor) {
        // Get manifest based on latest timestamp
        responsesModel.clearSuccessfulResponse();
        // keySet is a live view of the map, so the removal below also deletes map entries. A round
        // in which every handler fails leaves the map empty for the next round.
        Set<Long> timestamps = responsesModel.getResponsesByTimestamp().keySet();
        boolean successfulResponse = false;
        while (!successfulResponse && !timestamps.isEmpty()) {
            Long max = Collections.max(timestamps);
            DockerV2RepoHandler handler = responsesModel.getResponsesByTimestamp().get(max);
            Response response = dockerHandlerExecutor.execute(handler);
            // The key is removed before the result is checked. This means a failing handler is
            // never retried, and the loop always ends.
            timestamps.remove(max);
            if (responseIsOkOrRedirected(response)) {
                responsesModel.setSuccessfulResponse(handler.repoKey(), response);
                log.trace("Downloaded manifest with latest timestamp from real repo {}", handler.repoKey());
                successfulResponse = true;
            } else {
                // A failed response goes to the base traversal, which either records it as
                // forbidden or closes it.
                handleForbiddenIfNeededOtherwiseClose(responsesModel, response, handler.repoKey());
            }
        }
        return successfulResponse;
    }
}
