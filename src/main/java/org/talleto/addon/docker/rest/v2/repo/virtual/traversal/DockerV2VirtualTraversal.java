/*
 * Answers a Docker V2 request for a virtual repository by running one handler against its real
 * member repositories in turn until one gives a 2xx or 3xx response. getResult first tries the
 * repo keys supplied by the virtual cache handler, sorted so local ones come first, then every
 * other non-blacked-out Docker-group local, federated and remote member. Both passes write into
 * one shared DockerVirtualResponsesModel: the successful response and its repo key, the first 403,
 * whether any 404 was seen, and a caught RestException. handleUnsuccessfulResponse then reads that
 * model to return the 403, throw, or return null. Responses that are not returned are closed.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.traversal;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.Closeable;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.rest.v2.DockerV2RemoteRepoHandler;
import org.talleto.addon.docker.rest.v2.DockerV2RepositoryTypeHelper;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerHandlerExecutor;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualCacheHandler;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualResponsesModel;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.model.RepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.RestException;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCacheService;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;
import org.jfrog.repomd.util.http.HttpUtils;

/**
 * Resolves a Docker request by traversing the real repositories of a virtual repository.
 */
@Slf4j
public class DockerV2VirtualTraversal {

    protected final String virtualRepoKey;
    protected final InternalRepositoryService repoService;
    private final DockerV2RepositoryTypeHelper typeHelper;
    private final HttpHeaders httpHeaders;
    protected final DockerHandlerExecutor dockerHandlerExecutor;
    /**
     * Tells the traversal which real repos to try first, and is told which repos succeeded or
     * answered 404.
     */
    protected final DockerVirtualCacheHandler dockerVirtualCacheHandler;


    protected DockerV2VirtualTraversal(String virtualRepoKey, HttpHeaders httpHeaders,
            DockerHandlerExecutor dockerHandlerExecutor, DockerVirtualCacheHandler dockerVirtualCacheHandler) {
        this.virtualRepoKey = virtualRepoKey;
        // Both beans come from the application context when the object is built, so construction
        // needs ContextHelper to be available.
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.typeHelper = ContextHelper.get().beanForType(DockerV2RepositoryTypeHelper.class);
        this.httpHeaders = httpHeaders;
        this.dockerHandlerExecutor = dockerHandlerExecutor;
        this.dockerVirtualCacheHandler = dockerVirtualCacheHandler;
    }

    public DockerV2VirtualTraversal(String virtualRepoKey, HttpHeaders httpHeaders,
            DockerHandlerExecutor dockerHandlerExecutor) {
        // The public constructor supplies a cache handler built from null arguments and false
        // instead of taking one from the caller.
        this(virtualRepoKey, httpHeaders, dockerHandlerExecutor, new DockerVirtualCacheHandler(null, null, null, null, false));
    }

    /**
     * Returns a Response object if found one, or null if it doesn't.
     */
    @Nullable
    public final Response getResult()  {
        log.debug("Checking for resource by virtual order");
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo == null) {
            log.warn("No virtual repo found:'{}'", virtualRepoKey);
            return null;
        }

        DockerVirtualResponsesModel responsesModel = new DockerVirtualResponsesModel();
        // A null set skips the cached pass entirely. Any non-null set, even an empty one, is tried
        // first and is then excluded from the second pass.
        Set<String> realReposFromCache = dockerVirtualCacheHandler.getRealReposFromVirtualCache();
        Set<RepoConfig> cachedRepoConfigs = null;
        if (realReposFromCache != null) {
            // Keys that no longer map to a config are dropped by the nonNull filter. The
            // comparator moves LOCAL configs forward, and the LinkedHashSet keeps that order.
            // Example: cached {remoteA, localB} gives [localB, remoteA].
            cachedRepoConfigs = realReposFromCache.stream()
                    .map(repoService::getRepoConfigByKey)
                    .filter(Objects::nonNull)
                    .sorted(new RepoConfigComparator())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            executeOnRepos(dockerHandlerExecutor, responsesModel, cachedRepoConfigs, dockerVirtualCacheHandler, true);
            // A non-null success is always 2xx or 3xx, because internalExecuteOnRepos stores a
            // response as successful only after that check.
            if (responsesModel.getSuccessfulResponse() != null) {
                log.trace("Served from real repo {} using the virtual index cache of repo {}", responsesModel.getSuccessfulResponseRealRepoKey(), virtualRepoKey);
                // A 403 recorded during the cached pass is not returned here, so it is closed to
                // release it.
                closeQuietly(responsesModel.getFirstForbiddenResponse());
                return responsesModel.getSuccessfulResponse();
            }
        }

        // Configs already tried from the cache are removed by RepoConfig equality, so no repo is
        // queried twice. The model is not reset, so a 403, 404 flag or exception from the cached
        // pass still counts.
        Set<RepoConfig> allNonCachedRepoConfigs = getAllRealRepos(virtualRepo, cachedRepoConfigs);

        if (!allNonCachedRepoConfigs.isEmpty()) {

            // The lambda returns null only because wrap expects a value-returning callback; all
            // results travel through responsesModel.
            ReposItemsThreadLocalCacheService.wrap(virtualRepoKey, () -> {
                executeOnRepos(allNonCachedRepoConfigs, responsesModel);
                return null;
            });
        }

        // Only a 2xx or 3xx response counts as found; everything else falls through to the
        // forbidden or exception handling. A 403 kept from an earlier repo is closed on success.
        if (responseIsOkOrRedirected(responsesModel.getSuccessfulResponse())) {
            closeQuietly(responsesModel.getFirstForbiddenResponse());
            return responsesModel.getSuccessfulResponse();
        } else {
            return handleUnsuccessfulResponse(responsesModel);
        }
    }

    /**
     * Overridable entry point for the second pass. It uses the instance's executor and cache
     * handler and stops at the first success.
     */
    protected void executeOnRepos(@Nonnull Set<RepoConfig> allNonCachedRepoConfigs, DockerVirtualResponsesModel responsesModel) {
        executeOnRepos(dockerHandlerExecutor, responsesModel, allNonCachedRepoConfigs, dockerVirtualCacheHandler, true);
    }

    /**
     * Every time a success is present after a repo, its key is offered to the cache handler. With
     * returnFirstFound true, the loop ends at the first success.
     */
    protected void executeOnRepos(@Nonnull DockerHandlerExecutor handlerExecutor,
                                  DockerVirtualResponsesModel responsesModel,
                                  Set<RepoConfig> repoList,
                                  DockerVirtualCacheHandler dockerVirtualCacheHandler,
                                  boolean returnFirstFound
    ) {
        for (RepoConfig repoConfig : repoList) {
            internalExecuteOnRepos(handlerExecutor, responsesModel, repoConfig, dockerVirtualCacheHandler);
            if (responsesModel.getSuccessfulResponse() != null) {
                dockerVirtualCacheHandler.addToVirtualCacheIfNeeded(responsesModel.getSuccessfulResponseRealRepoKey());
                if (returnFirstFound) {
                    return;
                }
            }
        }
    }

    /**
     * Local and federated configs go in first and remote configs after them, so insertion order
     * puts locals ahead. The returned set is a fresh mutable LinkedHashSet.
     */
    private Set<RepoConfig> getAllRealRepos(@Nonnull VirtualRepo virtualRepo, @Nullable Set<RepoConfig> reposToRemove) {
        Set<RepoConfig> allRepoConfigs = getLocalRepoConfigList(virtualRepo.getResolvedLocalAndFederatedRepos());
        allRepoConfigs.addAll(getRemoteReposConfigList(virtualRepo.getResolvedRemoteRepos()));
        if (reposToRemove != null) {
            allRepoConfigs.removeAll(reposToRemove);
        }
        return allRepoConfigs;
    }

    /**
     * Determines which response to return (when considering forbidden responses) or which exception to throw
     * taking into account the {@link ConstantValues#dockerVirtualPrefer404Over403OnNotFound }
     */
    @Nullable
    private Response handleUnsuccessfulResponse(DockerVirtualResponsesModel responsesModel) {
        // Example with the prefer-404 flag on, where one repo gave 403 and another 404: the 403 is
        // closed, any stored RestException is thrown, otherwise the method returns null. With the
        // flag off, or with no 404 seen, the 403 is returned.
        Response firstForbiddenResponse = responsesModel.getFirstForbiddenResponse();
        if (firstForbiddenResponse != null) {
            if (ConstantValues.dockerVirtualPrefer404Over403OnNotFound.getBoolean()
                    && responsesModel.isReceivedNotFoundResponse()) {
                log.debug("Suppressing 403 and allowing 404 result for repo '{}'", virtualRepoKey);
                closeQuietly(firstForbiddenResponse);
            } else {
                log.debug("Returning first forbidden response for repo '{}'", virtualRepoKey);
                return firstForbiddenResponse;
            }
        }
        RestException possibleException = responsesModel.getPossibleException();
        if (possibleException != null ) {
            log.debug("Throwing exception in response for repo '{}'", virtualRepoKey);
            throw possibleException;
        }
        return null;
    }

    @Nullable
    @VisibleForTesting
    DockerV2RepoHandler getRepoHandler(String repoKey) {
        DockerV2RepoHandler handler = null;
        // Local is checked before remote. A key that is neither is logged and gives null, which
        // internalExecuteOnRepos treats as a skipped repo.
        if (typeHelper.isLocal(repoKey)) {
            handler = new DockerV2LocalRepoHandler(createDockerRepoContext(repoKey), httpHeaders);
        } else if (typeHelper.isRemote(repoKey)) {
            handler = new DockerV2RemoteRepoHandler(repoKey, httpHeaders);
        } else {
            log.warn("The repository '{}' dropped from the virtual repository '{}' traversal : repo not exists", repoKey, virtualRepoKey);
        }
        return handler;
    }

    private void internalExecuteOnRepos(DockerHandlerExecutor handlerExecutor,
                                        DockerVirtualResponsesModel responsesModel,
                                        RepoConfig repoConfig,
                                        DockerVirtualCacheHandler dockerVirtualCacheHandler) {
        String repoName = repoConfig.getKey();
        // The lowercase type name is used only in log and error messages.
        String repoType = repoConfig.getRepoType().typeNameLowercase();
        try {
            log.debug("Executing on {} repository '{}'", repoType, repoName);
            DockerV2RepoHandler handler = getRepoHandler(repoName);
            if (handler == null) {
                return;
            }
            Response response = handlerExecutor.execute(handler);
            // The successful response is stored open, because the caller may return it.
            if (responseIsOkOrRedirected(response)) {
                log.debug("Found successful response for {} repo '{}'", repoType, repoName);
                responsesModel.setSuccessfulResponse(repoName, response);
            } else {
                // Every non-success goes here so that 404s set the flag and only the first 403
                // stays open.
                handleForbiddenIfNeededOtherwiseClose(responsesModel, response, repoName);
            }

            // The status is read again here to tell the cache handler to drop this repo key
            // whenever it answered 404.
            if (response != null && response.getStatus() == HttpStatus.SC_NOT_FOUND) {
                dockerVirtualCacheHandler.deleteFromVirtualCacheIfNeeded(repoName);
            }

        } catch (RestException e) {
            String errorMsg = "Found exception in response for " + repoType + " repo " + repoName + ". Exception message:";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            responsesModel.setPossibleException(e);
        }
    }

    protected void handleForbiddenIfNeededOtherwiseClose(DockerVirtualResponsesModel dockerVirtualResponsesModel, Response response, String repoKey) {
        if (responseNotFound(response)) {
            dockerVirtualResponsesModel.setReceivedNotFoundResponse(true);
        }
        // Only the first 403 is kept. Later 403s and every other non-success status are closed. A
        // null response is neither stored nor closed.
        if (dockerVirtualResponsesModel.getFirstForbiddenResponse() == null && responseForbidden(response)) {
            log.debug("Found first forbidden response for repo '{}'", repoKey);
            dockerVirtualResponsesModel.setFirstForbiddenResponse(response);
        } else if (response != null) {
            log.debug("Closing response for repo '{}'", repoKey);
            closeQuietly(response);
        }
    }

    private boolean responseForbidden(Response response) {
        return response != null && response.getStatus() == HttpStatus.SC_FORBIDDEN;
    }

    private boolean responseNotFound(Response response) {
        return response != null && response.getStatus() == HttpStatus.SC_NOT_FOUND;
    }

    /**
     * Protected so subclasses can widen or narrow what counts as found. Both getResult and
     * internalExecuteOnRepos rely on it.
     */
    protected boolean responseIsOkOrRedirected(Response response) {
        return HttpUtils.isInSuccessOrRedirectResponseCodeRange(response);
    }

    private DockerArtifactoryService createDockerRepoContext(String repoKey) {
        // Each local handler gets its own work context rooted at the repository key.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        DockerPackageWorkContext context = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(context, repoKey);
    }

    @Nonnull
    private Set<RepoConfig> getLocalRepoConfigList(Set<LocalRepo> resolvedLocalRepos) {
        // Blacked-out repos and repos whose package type is not in the Docker group are left out.
        // The LinkedHashSet keeps the virtual repo's resolution order.
        return resolvedLocalRepos
                .stream()
                .filter(localRepo -> !localRepo.isBlackedOut())
                .map(Repo::getRepoConfig)
                .filter(repoConfig -> repoConfig.getPackageType().isDockerGroup())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Nonnull
    private Set<RepoConfig> getRemoteReposConfigList(Set<RemoteRepo> resolvedRemoteRepos) {
        return resolvedRemoteRepos
                .stream()
                .filter(remoteRepo -> !remoteRepo.isBlackedOut())
                .map(Repo::getRepoConfig)
                .filter(repoConfig -> repoConfig.getPackageType().isDockerGroup())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private void closeQuietly(@Nullable Response r) {
        if (r == null) {
            return;
        }
        try {
            // The entity is closed first when it is Closeable, then the response. Any failure is
            // logged at debug and swallowed, so cleanup never replaces the result or exception
            // being returned.
            if (r.getEntity() instanceof Closeable) {
                ((Closeable)r.getEntity()).close();
            }

            r.close();
        } catch (Exception e) {
            log.debug("Failed to close response: " + r, e);
        }

    }

    /**
     * Puts LOCAL repos ahead of all other types; two LOCAL repos, like two repos of other types,
     * are treated as equal, so a stable sort keeps their relative order.
     */
    private static class RepoConfigComparator implements Comparator<RepoConfig> {
        @Override
        public int compare(@NonNull RepoConfig o1, @NonNull RepoConfig o2) {
            // Example: [remote1, local1, remote2, local2] sorts to [local1, local2, remote1,
            // remote2], because Stream.sorted is stable for ordered streams.
            if (RepoDetailsType.LOCAL.equals(o1.getRepoType())) {
                return RepoDetailsType.LOCAL.equals(o2.getRepoType()) ? 0 : -1;
            } else if (RepoDetailsType.LOCAL.equals(o2.getRepoType())) {
                return 1;
            }

            return 0;
        }
    }
}
