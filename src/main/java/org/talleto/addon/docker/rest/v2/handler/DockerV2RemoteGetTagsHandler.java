/*
 * Answers a Docker registry v2 tags list request for a remote repository, from the remote
 * registry, from a cached index file, or from the cache repository through the local-repo handler.
 * getTags checks READ and picks the source. When the remote keeps a cache, getTags holds a lock on
 * the index path while a missing or expired index is fetched and written. retrieveTagsMetadataFile
 * gathers the remote's list across Link pages into a sorted TagsIndex. The client's maxEntries and
 * lastEntry are applied afterwards by sliceTagsCatalog, for fresh and cached indexes alike.
 */
package org.talleto.addon.docker.rest.v2.handler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.AsyncDeleteWorkItem;
import org.talleto.common.ConstantValues;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.NullRequestContext;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.security.ArtifactoryPermission;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.JsonUtils;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.repomd.docker.model.TagsIndex;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.helpers.DockerCatalogTagsSlicer;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get Tags from Remote cache or remote server
 */
public class DockerV2RemoteGetTagsHandler {
    private static final Logger log = LoggerFactory.getLogger(DockerV2RemoteGetTagsHandler.class);

    private final String repoKey;
    private final InternalRepositoryService repoService;
    private final PermissionHelper permissionHelper;
    private final String projectId;
    /**
     * Read once here and passed to DockerUtils.isValidTag for every tag this handler checks.
     */
    private final boolean shouldFilterDigestsFromResponse;


    public DockerV2RemoteGetTagsHandler(String repoKey) {
        this.repoKey = repoKey;
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.permissionHelper = ContextHelper.get().beanForType(PermissionHelper.class);
        this.projectId = DockerUtil.getRemoteRepoProjectId(repoService, repoKey);
        this.shouldFilterDigestsFromResponse = ConstantValues.dockerFilterDigestsFromTagsListEnabled.getBoolean();
    }

    public Response getTags(String dockerRepo, int maxEntries, String lastEntry, boolean repoPathRequest) {
        log.debug("Fetching tags for artifact '{}' in repo '{}'", dockerRepo, repoKey);
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.READ);
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        boolean repoStoringArtifactsLocally = remoteRepo.isStoreArtifactsLocally();
        // The name is adjusted before any other use, so the cache handler, the path check and the
        // index path all see the adjusted name.
        dockerRepo = DockerUtil.adjustDockerRepo(repoKey, dockerRepo, repoService);
        if (repoStoringArtifactsLocally && remoteRepo.isOffline()) {
            return getTagsFromCacheRepo(dockerRepo, maxEntries, lastEntry, remoteRepo, repoPathRequest);
        }
        // Only online requests are checked here; offline ones with a cache already went to the
        // cache handler above.
        if (DockerUtil.pathInvalid(repoKey, remoteRepo, dockerRepo)) {
            log.debug("{} is not accepted for this request", dockerRepo);
            return DockerV2Errors.nameUnknown(dockerRepo);
        }
        RepoPath tagsFileRepoPath = getTagsFileRepoPath(dockerRepo);
        // Without a local cache nothing is stored. Every such request pages the remote again, with
        // no lock taken.
        if (!repoStoringArtifactsLocally) {
            return retrieveTagsMetadataFile(remoteRepo, tagsFileRepoPath, dockerRepo, maxEntries, lastEntry, false, repoPathRequest);
        }
        // The lock is keyed by the index file path, so requests for the same image serialize while
        // other images proceed. Not getting the lock within the timeout answers name-unknown.
        ConflictsGuard<String> lockingMap = DockerUtil.getLockingMap("docker_tags");
        String pathToLock = tagsFileRepoPath.toPath();
        boolean lockAcquired = false;
        try {
            log.debug("Attempting to acquire a lock for {}", pathToLock);
            long lockTimeout = ConstantValues.dockerTagsCatalogLockTimeoutMillis.getLong();
            lockAcquired = lockingMap.tryToLock(pathToLock, lockTimeout, TimeUnit.MILLISECONDS);
            if (!lockAcquired) {
                log.debug("Failed to acquire lock for tags catalog");
                return DockerV2Errors.nameUnknown(dockerRepo);
            }
            // The fetch and write run inside the try, so finally releases the lock only after the
            // new index is saved. Because of this, another request for the same path cannot check
            // or refresh the index in between.
            if (!repoService.exists(tagsFileRepoPath)
                    || remoteRepo.getLocalCacheRepo().getInfo(new NullRequestContext(tagsFileRepoPath)).isExpired()) {
                log.debug("Indexed tags catalog not found, initiating index creation...");
                return retrieveTagsMetadataFile(remoteRepo, tagsFileRepoPath, dockerRepo, maxEntries, lastEntry, true, repoPathRequest);
            }
        } catch (InterruptedException e) {
            String errorMsg = "Failed to write tags catalog to cache due to lock interruption: ";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
            // The lock was not obtained, answered as when it is not obtained in time
            Thread.currentThread().interrupt();
            return DockerV2Errors.nameUnknown(dockerRepo);
        } finally {
            // The flag keeps a failed or interrupted tryToLock from unlocking a lock this call
            // does not hold.
            if (lockAcquired) {
                lockingMap.unlock(pathToLock);
            }
        }
        // Reached when the cached index is present and fresh.
        return parseAndSliceTagsCatalog(dockerRepo, maxEntries, lastEntry, tagsFileRepoPath, repoPathRequest);
    }

    /**
     * The index lives in the repository named repoKey plus -cache, e.g. docker-remote-cache for
     * docker-remote. The old location is checked on every call, so the deletion is queued again on
     * each request while that file still exists.
     */
    @Nonnull
    private RepoPath getTagsFileRepoPath(String dockerRepo) {
        // tags file at its old location in the remote repo is deleted asynchronously
        RepoPath tagsFileRepoOldPath = RepoPathFactory.create(repoKey, dockerRepo + "/tags.json");
        if (repoService.exists(tagsFileRepoOldPath)) {
            AsyncDeleteWorkItem deleteWorkItem = new AsyncDeleteWorkItem(true, new DeleteContext(tagsFileRepoOldPath));
            repoService.deletePathAsync(deleteWorkItem);
        }
        return DockerUtil.getTagsListFilePath(repoKey + "-cache", dockerRepo);
    }

    /**
     * shouldCache enables both writing the index and the cache fallback on error. getTags passes
     * true only from its lock-holding branch.
     */
    @VisibleForTesting
    Response retrieveTagsMetadataFile(HttpRepo remoteRepo, RepoPath tagsFileRepoPath, String dockerRepo, int maxEntries,
                                      String lastEntry, boolean shouldCache, boolean repoPathRequest) {
        boolean continueFetching = true;
        // Unlike the catalog handler, this limit has no fixed ceiling.
        int maxIterations = ConstantValues.remoteFetchingListMaximumIteration.getInt();
        TagsIndex tagsIndex = new TagsIndex();
        // The client's paging values are not sent (0 and null); they are applied to the gathered
        // index in sliceTagsCatalog.
        String tagsUrl = DockerUtil.buildUrl(remoteRepo, dockerRepo + "/tags/list", 0, null, projectId);
        Set<String> nextUrls = Sets.newHashSet();
        // follow the Link pagination until a url repeats or maxIterations urls were followed
        while (continueFetching) {
            HttpGet getMethod = new HttpGet(tagsUrl);
            log.trace("Executing tags list api to: {}", tagsUrl);
            // The flag is cleared at the start of each pass, so any outcome other than a new
            // followable Link ends the loop.
            continueFetching = false;
            try (CloseableHttpResponse response = remoteRepo.executeMethod(getMethod)) {
                if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                    Header link = response.getFirstHeader("Link");
                    TagsResponse currentTagsResponse = fillTagsIndexFromResponse(remoteRepo, tagsIndex, response, dockerRepo);
                    // The emptiness test sees the page after filtering, because
                    // fillTagsIndexFromResponse removes rejected tags from the same list. A page
                    // whose tags were all rejected therefore ends paging even when a Link follows.
                    if (!currentTagsResponse.tags.isEmpty() && hasLink(link)) {
                        tagsUrl = DockerUtil.buildUrl(remoteRepo, link);
                        // nextUrls counts followed links, and the first URL is never in it, so up
                        // to maxIterations + 1 requests are made. Example with maxIterations 2:
                        // page 1 stores URL 2 and page 2 stores URL 3. Page 3 then finds two
                        // stored and stops. A Link back to a visited URL also stops paging.
                        if (!nextUrls.contains(tagsUrl) && nextUrls.size() < maxIterations) {
                            continueFetching = true;
                            nextUrls.add(tagsUrl);
                        }
                    }
                } else {
                    log.warn("Unable to fetch tags from '{}': {}", tagsUrl, response.getStatusLine());
                    // A failed status discards tags from earlier pages. The answer is the cache
                    // repository's view when the fallback setting is on and shouldCache is set,
                    // and name-unknown otherwise.
                    if (ConstantValues.dockerCatalogsTagsFallbackFetchFromRemoteCache.getBoolean() && shouldCache) {
                        log.debug("Fetching tags from '{}' by remote cache", remoteRepo);
                        return getTagsFromCacheRepo(dockerRepo, maxEntries, lastEntry, remoteRepo, repoPathRequest);
                    }
                    return DockerV2Errors.nameUnknown(dockerRepo);
                }
            } catch (Exception e) {
                // Unlike a failed status, an exception keeps the tags gathered so far. They are
                // sliced and, when shouldCache is set, written as the index.
                continueFetching = false;
                String errorMsg = "Unable to fetch tags for '" + dockerRepo + "': ";
                ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            }
        }
        return completeRetrieveProcessAndSlice(tagsFileRepoPath, dockerRepo, maxEntries, lastEntry, tagsIndex, shouldCache, repoPathRequest);
    }

    private TagsResponse fillTagsIndexFromResponse(HttpRepo remoteRepo, TagsIndex tagsIndex,
                                                   CloseableHttpResponse response, String dockerRepo) throws IOException {
        InputStream stream = response.getEntity().getContent();
        TagsResponse currentTagsResponse = JacksonReader.streamAsClass(stream, TagsResponse.class);
        // The parsed list is filtered in place, so the returned response and the logged count hold
        // only accepted tags.
        currentTagsResponse.tags.removeIf(item -> !isValidTag(repoKey, remoteRepo, dockerRepo, item));
        // getTags() is a TreeSet, so a tag repeated across pages is stored once and the index
        // stays sorted.
        tagsIndex.getTags().addAll(currentTagsResponse.tags);
        log.debug("Fetching tags from remote - {} Items were added to the cache", currentTagsResponse.tags.size());
        return currentTagsResponse;
    }

    private boolean isValidTag(String repoKey, HttpRepo remoteRepo, String dockerRepo, String tag) {
        // The tag path built from dockerRepo and the tag must be accepted in the repository, and
        // the tag must pass the digest-filter check.
        return DockerUtil.isPathAcceptedInRepo(repoKey, remoteRepo, DockerUtil.buildImageTagPath(dockerRepo, tag))
                && DockerUtils.isValidTag(tag, shouldFilterDigestsFromResponse);
    }

    private Response completeRetrieveProcessAndSlice(RepoPath tagsFileRepoPath, String dockerRepo, int maxEntries,
                                                     String lastEntry, TagsIndex tagsIndex, boolean shouldCache, boolean repoPathRequest) {
        // An empty index is never written, so the next request for the same image fetches from the
        // remote again.
        if (CollectionUtils.isNotEmpty(tagsIndex.getTags())) {
            log.debug("Remote indexed tags catalog constructed, initiating index creation...");
            if (shouldCache) {
                writeTagsCatalog(tagsFileRepoPath, tagsIndex);
            }
            // The response comes from the in-memory index, whether or not the write succeeded.
            return sliceTagsCatalog(dockerRepo, maxEntries, lastEntry, tagsIndex.getTags(), repoPathRequest);
        }
        log.debug("No tags found for '{}'", dockerRepo);
        return DockerV2Errors.noTagsFound(dockerRepo);
    }

    private Response parseAndSliceTagsCatalog(String dockerRepo, int maxEntries, String lastEntry, RepoPath tagsFileRepoPath, boolean repoPathRequest) {
        // The context is built for the index file's own repository, the -cache repository chosen
        // in getTagsFileRepoPath.
        DockerArtifactoryService dockerRepoContext = DockerUtil.createDockerRepoContext(tagsFileRepoPath.getRepoKey());
        Optional<InputStream> tagsInputStreamOpt = dockerRepoContext.artifactStream(tagsFileRepoPath.getPath());
        // This read happens after getTags released the lock, so a missing stream answers 500
        // rather than refetching from the remote.
        if (!tagsInputStreamOpt.isPresent()) {
            log.debug("Failed to read tags cached file from path: '{}'", tagsFileRepoPath);
            return Response.serverError().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        try (InputStream tagsInputStream = tagsInputStreamOpt.get()) {
            TagsIndex tagsIndex = getTagsIndex(tagsInputStream);
            TreeSet<String> tags = tagsIndex.getTags();
            return sliceTagsCatalog(dockerRepo, maxEntries, lastEntry, tags, repoPathRequest);
        } catch (IOException e) {
            String errorMsg = "Failed to read catalog index: ";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
            return Response.serverError().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response sliceTagsCatalog(String dockerRepo, int maxEntries, String lastEntry, TreeSet<String> tags, boolean repoPathRequest) {
        DockerPaginationElementsHolder dockerTagsElementsHolder = new DockerPaginationElementsHolder();
        dockerTagsElementsHolder.addElements(tags);
        // Read on each call and handed to the slicer together with maxEntries and lastEntry.
        boolean lastEntryAsInt = ConstantValues.dockerPaginationLastEntryAsIntEnabled.getBoolean();
        DockerCatalogTagsSlicer.sliceCatalog(dockerTagsElementsHolder, maxEntries, lastEntry, lastEntryAsInt);
        return DockerUtils.getTagsResponse(maxEntries, dockerTagsElementsHolder, dockerRepo, repoKey, repoPathRequest);
    }

    private void writeTagsCatalog(RepoPath tagsFileRepoPath, TagsIndex tagsIndex) {
        log.debug("Writing tags catalog to cache");
        // Serialization and save failures are logged and swallowed, so a failed cache write never
        // turns a successful remote fetch into an error.
        try (ByteArrayInputStream tagsIndexInputStream = new ByteArrayInputStream(JsonUtils.getInstance().valueToByteArray(tagsIndex))) {
            repoService.saveFileInternal(tagsFileRepoPath, tagsIndexInputStream);
        } catch (Exception e) {
            String errorMsg = "Failed to write tags catalog to cache: ";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
        }
    }

    private Response getTagsFromCacheRepo(String dockerRepo, int maxEntries, String lastEntry, HttpRepo remoteRepo, boolean repoPathRequest) {
        // A remote without a local cache repo yields a null key, which is passed on as is.
        String cacheKey = remoteRepo.getLocalCacheRepo() == null ? null : remoteRepo.getLocalCacheRepo().getKey();
        log.debug("Fetching tags for '{}' from cache repo '{}'", dockerRepo, cacheKey);
        return new DockerV2LocalRepoHandler(DockerUtil.createDockerRepoContext(cacheKey), null).getTags(dockerRepo, maxEntries, lastEntry, repoPathRequest);
    }

    /**
     * A null stream yields an empty index instead of a parse attempt.
     */
    @NonNull
    private TagsIndex getTagsIndex(InputStream catalogIndexInputStream) {
        if (catalogIndexInputStream == null) {
            return new TagsIndex();
        }
        return JsonUtils.getInstance().readValue(catalogIndexInputStream, TagsIndex.class);
    }

    /**
     * A missing or blank Link header means there is no further page.
     */
    private boolean hasLink(Header link) {
        return link != null && StringUtils.isNotBlank(link.getValue());
    }
}
