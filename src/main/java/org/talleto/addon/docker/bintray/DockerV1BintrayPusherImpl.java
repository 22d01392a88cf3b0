/*
 * Pushes a Docker V1 tag from a repository to a Bintray repository. pushTag gathers the tag's data
 * through the info provider and runs internalPushTag inline or, for async requests, through the
 * container bean. internalPushTag allows one push per index images path at a time and picks a
 * client. pushWithClient then pings the endpoint and PUTs the repository index, the json and layer
 * of each image not already present remotely, and finally the tag. Blobs are read from the binary
 * store by their SHA-1.
 */
package org.talleto.addon.docker.bintray;

import com.google.common.collect.Maps;
import com.jfrog.bintray.client.api.BintrayCallException;
import com.jfrog.bintray.client.api.handle.Bintray;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.api.bintray.BintrayService;
import org.talleto.api.bintray.docker.BintrayDockerPushRequest;
import org.talleto.api.bintray.docker.DockerBintrayImageInfo;
import org.talleto.api.bintray.docker.DockerV1BintrayInfo;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.util.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DockerV1BintrayPusherImpl implements DockerV1BintrayPusher {
    private static final Logger log = LoggerFactory.getLogger(DockerV1BintrayPusherImpl.class);

    /**
     * One single-permit semaphore per index images repository path, shared by all threads using
     * this bean. A push that finds its semaphore taken is dropped, not queued.
     */
    private final ConcurrentHashMap<String, Semaphore> semaphoreMap = new ConcurrentHashMap<>();

    private BintrayService bintrayService;
    private BinaryService binaryService;
    private DockerBintrayInfoProvider infoProvider;
    private InternalRepositoryService repoService;

    @Autowired
    public DockerV1BintrayPusherImpl(BintrayService bintrayService,
                                     BinaryService binaryService,
                                     DockerBintrayInfoProvider infoProvider,
                                     InternalRepositoryService repoService) {
        this.bintrayService = bintrayService;
        this.binaryService = binaryService;
        this.infoProvider = infoProvider;
        this.repoService = repoService;
    }

    @Override
    public void pushTag(String repoKey, BintrayDockerPushRequest request, @Nullable String distRepoKey) {
        DockerV1BintrayInfo info = infoProvider.get(repoKey, request);
        if (info == null) {
            throw new IllegalArgumentException("Unable to collect docker tag layers");
        }

        // The async branch calls the bean from the context rather than this, so the call passes
        // through the container instead of being a plain self-call that would run inline.
        if (request.async) {
            getTransactionalMe().internalPushTag(request, info, distRepoKey);
        } else {
            internalPushTag(request, info, distRepoKey);
        }

    }

    @Override
    public void internalPushTag(BintrayDockerPushRequest bintrayPushRequest, DockerV1BintrayInfo info, String distRepoKey) {
        String manifestRepoPath = info.indexImages.getRepoPath().toPath();
        // tryAcquire does not wait: a second request for the same tag repository while one is
        // running returns after a debug log and pushes nothing.
        if (!semaphore(manifestRepoPath).tryAcquire()) {
            log.debug("Received Docker Bintray push request for {}:{}, in repo {} but a pushing operation is already running.",
                    bintrayPushRequest.dockerRepository, bintrayPushRequest.dockerTagName, info.indexImages.getRepoPath().getRepoKey());
            return;
        }

        try {
            if (StringUtils.isNotBlank(distRepoKey)) {
                // The distribution repository's client is obtained here, not created, so it is not
                // closed. The basic auth client below is created per push and closed by
                // try-with-resources.
                Bintray bintray = getDistRepoBintrayClient(distRepoKey, repoService);
                pushWithClient(bintrayPushRequest, info, bintray);
            } else {
                try (Bintray bintray = bintrayService.createBasicAuthBintrayClient()) {
                    pushWithClient(bintrayPushRequest, info, bintray);
                }
            }
        } finally {
            // Released in finally so a failed push, or a client that cannot be created, does not
            // block later pushes. This must stay paired with the tryAcquire above, because any
            // return between them would leak the permit.
            semaphore(manifestRepoPath).release();
        }
    }

    private void pushWithClient(BintrayDockerPushRequest bintrayPushRequest, DockerV1BintrayInfo info, Bintray bintray) {
        try {
            // Order matters: a failing ping or PUT throws out of this block, so the tag is written
            // only after the repository index and every missing layer were accepted.
            pingV1(bintrayPushRequest.bintraySubject, bintrayPushRequest.bintrayRepo, bintray);
            String baseUrl = String.format("docker/%s/%s/v1", bintrayPushRequest.bintraySubject, bintrayPushRequest.bintrayRepo);
            putRepository(bintray, baseUrl, bintrayPushRequest, info);
            pushLayers(bintray, baseUrl, bintrayPushRequest, info);
            pushTag(bintray, baseUrl, bintrayPushRequest, info);
            log.info("Successfully finished pushing docker tag '{}#{}' to '{}/{}'", bintrayPushRequest.dockerRepository, bintrayPushRequest.dockerTagName,
                    bintrayPushRequest.bintraySubject, bintrayPushRequest.bintrayRepo);
        } catch (BintrayCallException bce) {
            log.error(bce.toString(), bce);
            // Async pushes only log failures. Synchronous ones rethrow, a 404 as NotFoundException
            // and any other status as IllegalArgumentException.
            if (!bintrayPushRequest.async) {
                if (HttpStatus.SC_NOT_FOUND == bce.getStatusCode()) {
                    throw new NotFoundException(bce.getMessage());
                } else {
                    throw new IllegalArgumentException(bce.getMessage());
                }
            }
        } catch (IllegalArgumentException e) {
            log.error(e.toString(), e);
            // Rethrown with only the message, so the caller sees a new exception without the
            // original stack.
            if (!bintrayPushRequest.async) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    private void pingV1(String bintraySubject, String bintrayRepo, Bintray bintray) {
        String pingUrl = String.format("docker/%s/%s/v1/_ping", bintraySubject, bintrayRepo);
        log.info("Pinging Docker repository at '{}/{}'", bintraySubject, bintrayRepo);
        ping(bintray, pingUrl, log);
    }

    private void putRepository(Bintray bintray, String baseUrl,
                               BintrayDockerPushRequest bintrayPushRequest, DockerV1BintrayInfo info) throws BintrayCallException {
        String putRepositoryUrl = String.format("%s/repositories/%s", baseUrl, bintrayPushRequest.dockerRepository);
        log.info("Pushing Docker repository tag '{}#{}' for '{}/{}'", bintrayPushRequest.dockerRepository, bintrayPushRequest.dockerTagName,
                bintrayPushRequest.bintraySubject, bintrayPushRequest.bintrayRepo);
        // The PUT body is the stored index images binary, looked up by its SHA-1.
        bintray.put(putRepositoryUrl, JSON_HEADERS, binaryService.getBinary(info.indexImages.getSha1()));
    }

    private void pushLayers(Bintray bintray, String baseUrl,
                            BintrayDockerPushRequest bintrayPushRequest, DockerV1BintrayInfo info) throws BintrayCallException {
        for (Map.Entry<String, DockerBintrayImageInfo> entry : info.images.entrySet()) {
            String imageId = entry.getKey();
            DockerBintrayImageInfo imageInfo = entry.getValue();
            String jsonUrl = String.format("%s/images/%s/json", baseUrl, imageId);
            // Only images missing remotely are uploaded, json first and then the layer. Images
            // already present are skipped, so a repeated push uploads just the new ones.
            if (!isImageExists(bintray, jsonUrl)) {
                log.info("Pushing json of image '{}' for '{}/{}'", imageId, bintrayPushRequest.bintraySubject, bintrayPushRequest.bintrayRepo);
                bintray.put(jsonUrl, JSON_HEADERS, binaryService.getBinary(imageInfo.json.getSha1()));
                log.info("Pushing layer of image '{}' for '{}/{}'", imageId, bintrayPushRequest.bintraySubject, bintrayPushRequest.bintrayRepo);
                String layerUrl = String.format("%s/images/%s/layer", baseUrl, imageId);
                bintray.put(layerUrl, BINARY_HEADERS, binaryService.getBinary(imageInfo.layer.getSha1()));
            } else {
                log.info("Image '{}' already pushed, skipping", imageId);
            }
        }
    }

    private void pushTag(Bintray bintray, String baseUrl,
                         BintrayDockerPushRequest bintrayPushRequest, DockerV1BintrayInfo info) throws BintrayCallException {
        try {
            log.info("Pushing tag '{}' with id '{}'", bintrayPushRequest.dockerTagName, info.tagId);
            String putTagUrl = String.format("%s/repositories/%s/tags/%s", baseUrl, bintrayPushRequest.dockerRepository, bintrayPushRequest.dockerTagName);
            // JSON_HEADERS is immutable, so it is copied into a mutable map before the User-Agent
            // built by the info provider is added.
            Map<String, String> headers = Maps.newHashMap(JSON_HEADERS);
            headers.put("User-Agent", info.userAgent);
            // The body is the tag id as a JSON string: tag id abc is sent as "abc" including the
            // quotes.
            bintray.put(putTagUrl, headers, new StringInputStream("\"" + info.tagId + "\""));
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
    }

    private boolean isImageExists(Bintray bintray, String jsonUrl) throws BintrayCallException {
        try {
            bintray.get(jsonUrl, JSON_HEADERS);
        } catch (BintrayCallException e) {
            log.debug("", e);
            // A successful GET means the image exists. A failed call counts as missing unless its
            // status is 200.
            if (HttpStatus.SC_OK != e.getStatusCode()) {
                return false;
            }
        }
        return true;
    }

    private Semaphore semaphore(String manifestRepoPath) {
        // containsKey avoids building a Semaphore on every call. When two threads race,
        // putIfAbsent keeps the first one stored, and get returns that same instance to both.
        if (!semaphoreMap.containsKey(manifestRepoPath)) {
            semaphoreMap.putIfAbsent(manifestRepoPath, new Semaphore(1));
        }
        return semaphoreMap.get(manifestRepoPath);
    }

    /**
     * Looks up this bean's container-managed instance by interface type, for the async path in
     * pushTag.
     */
    private DockerV1BintrayPusher getTransactionalMe() {
        return ContextHelper.get().beanForType(DockerV1BintrayPusher.class);
    }
}
