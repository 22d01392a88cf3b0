/*
 * Pushes one Docker image tag stored in a local repository to a Bintray Docker v2 registry.
 * pushTag resolves the tag folder and its manifest.json, parses the manifest into a map from blob
 * digest to repository path, and reads the manifest type from the file's properties. The map,
 * manifest path and type are bundled into a DockerV2BintrayInfo and passed to internalPushTag.
 * internalPushTag allows only one push per manifest at a time, then pings the registry, uploads
 * any missing blobs and finally PUTs the manifest. If the manifest type is unknown or the registry
 * rejects schema 2, the manifest is converted to schema 1 and pushed again.
 */
package org.talleto.addon.docker.bintray;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jfrog.bintray.client.api.BintrayCallException;
import com.jfrog.bintray.client.api.handle.Bintray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.api.bintray.BintrayService;
import org.talleto.api.bintray.docker.BintrayDockerPushRequest;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.util.StreamUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.util.DockerSchemaUtils;
import org.jfrog.repomd.docker.util.JsonUtil;
import org.jfrog.repomd.docker.v2.convertion.DockerSchema2Converter;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DockerV2BintrayPusherImpl implements DockerV2BintrayPusher {

    private static final Logger log = LoggerFactory.getLogger(DockerV2BintrayPusherImpl.class);

    /**
     * Base path of a Bintray Docker registry, filled with subject then repository; for subject
     * "subj" and repo "imgs" it gives "docker/subj/imgs/v2".
     */
    private static final String BINTRAY_V2_BASE_URL = "docker/%s/%s/v2";

    private static final String BINTRAY_BLOBS_URL = "%s/%s/blobs/%s";

    private static final String BINTRAY_MANIFESTS_URL = "%s/%s/manifests/%s";

    /**
     * Filled with base URL, package, a fresh UUID, the query key and the digest, e.g.
     * "docker/subj/imgs/v2/app/blobs/uploads/<uuid>?digest=sha256:ab12".
     */
    private static final String BINTRAY_BLOB_UPLOAD_URL = "%s/%s/blobs/uploads/%s?%s=%s";

    private BintrayService bintrayService;

    private InternalRepositoryService repoService;

    private PropertiesService propertiesService;

    private DockerService dockerService;

    /**
     * One single-permit semaphore per manifest path string, shared by every push made through this
     * instance; entries are created lazily by semaphore().
     */
    private final ConcurrentHashMap<String, Semaphore> semaphoreMap = new ConcurrentHashMap<>();

    @Autowired
    public DockerV2BintrayPusherImpl(BintrayService bintrayService, InternalRepositoryService internalRepositoryService,
                                     PropertiesService propertiesService, DockerService dockerService) {
        this.bintrayService = bintrayService;
        this.repoService = internalRepositoryService;
        this.propertiesService = propertiesService;
        this.dockerService = dockerService;
    }

    /**
     * Pushes a single tag to Bintray's Docker registry by calling {@link DockerV2BintrayPusherImpl#internalPushTag}
     */
    @Override
    public void pushTag(String repoKey, BintrayDockerPushRequest request, @Nullable String distRepoKey)
            throws BintrayCallException {
        // verify the repo supports Docker
        log.debug("Locating tag {}:{} in repo {} to push", request.dockerRepository, request.dockerTagName, repoKey);
        // A null descriptor from the Docker service means the repository cannot hold Docker tags,
        // so the push stops before any lookup.
        RepoDescriptor repoDescriptor = dockerService.getRepoDescriptor(repoKey);
        if (repoDescriptor == null) {
            throw new IllegalArgumentException("Repository '" + repoKey + "' does not support Docker");
        }

        // Returns null when the request has no usable source path, and throws if a given path does
        // not end with manifest.json.
        RepoPath manifestPath = getManifestPath(request);
        RepoPath tagPath;
        if (manifestPath != null) {
            // the request holds the full manifest path, the tag folder is its parent
            tagPath = manifestPath.getParent();
        } else {
            // no source path given, build the tag path from the request coordinates
            tagPath = constructTagPathFromCoordinates(repoKey, request, repoDescriptor);
            // For repo key "docker-local", Docker repository "app" and tag "1.0" this gives
            // "docker-local:app/1.0/manifest.json" in a non-distribution repository.
            manifestPath = InternalRepoPathFactory.create(tagPath, "manifest.json");
        }

        String tagName = request.dockerRepository + ":" + request.dockerTagName;
        // Checked before parsing so a missing tag is reported as not found rather than as a
        // manifest parse error.
        if (!repoService.exists(manifestPath)) {
            String err = "Unable to locate manifest for tag " + tagName + " in repo " + repoKey;
            log.error(err);
            throw new NotFoundException(err);
        }

        // Filled by the manifest parser below; keys are digest strings, so a digest listed twice
        // in the manifest appears once and its blob is pushed once.
        Map<String, RepoPath> imageDigestToPath = Maps.newHashMap();
        try {
            getBlobDigestsAndPathsFromManifest(tagPath, manifestPath, imageDigestToPath);
        } catch (IOException e) {
            String err = "Error parsing manifest file of tag " + tagName + " : " + e.getMessage();
            log.error(err);
            log.debug(err, e);
            throw new BadRequestException(err);
        }
        // May be null when the type property is missing or cannot be read; a null type later
        // forces the schema 1 conversion path.
        ManifestType manifestType = getManifestType(manifestPath);
        DockerV2BintrayInfo info = new DockerV2BintrayInfo(manifestPath, imageDigestToPath, manifestType);
        // Async requests go through the bean fetched from the application context so that proxy
        // advice on internalPushTag applies; the synchronous path calls the method directly on
        // this object.
        if (request.async) {
            // get circular ref to call the method with the Transactional advice
            getTransactionalMe().internalPushTag(request, info, distRepoKey);
        } else {
            internalPushTag(request, info, distRepoKey);
        }
    }

    private RepoPath constructTagPathFromCoordinates(String repoKey, BintrayDockerPushRequest request,
            RepoDescriptor repoDescriptor) {
        RepoPath tagPath;
        // Distribution repositories nest tags under the Bintray repo name: bintrayRepo "imgs",
        // repository "app", tag "1.0" gives "imgs/app/1.0", while other repositories give
        // "app/1.0".
        if (repoDescriptor.getType().equals(RepoType.Distribution)) {
            tagPath = InternalRepoPathFactory.create(repoKey,
                    request.bintrayRepo + "/" + request.dockerRepository + "/" + request.dockerTagName);
        } else {
            tagPath = InternalRepoPathFactory.create(repoKey,
                    request.dockerRepository + "/" + request.dockerTagName);
        }
        return tagPath;
    }

    private RepoPath getManifestPath(BintrayDockerPushRequest request) {
        // A null source path, or one whose path string is blank, counts as absent and the caller
        // builds the path from the request coordinates.
        if (request.sourcePath != null && StringUtils.isNotBlank(request.sourcePath.toPath())) {
            RepoPath manifestPath = request.sourcePath;
            // Only a path to the manifest file itself is accepted, because its parent folder is
            // taken as the tag folder.
            if (!manifestPath.getPath().endsWith("manifest.json")) {
                throw new IllegalStateException(
                        "Illegal manifest.json path: " + manifestPath.getPath() +
                                ", Aborting push of tag.");
            }
            return manifestPath;
        }
        return null;
    }

    /**
     * Pushes the tag unless a push of the same manifest is already running.
     * With a distribution repo key the repo's Bintray client is used, otherwise a basic auth client.
     */
    @Override
    public void internalPushTag(BintrayDockerPushRequest request, DockerV2BintrayInfo info,
            String distRepoKey) throws BintrayCallException {
        // Each manifest path has its own single-permit semaphore, so a second push of the same
        // manifest returns at once instead of waiting. The permit taken here is released in the
        // finally block below once the push ends, whether it succeeds or fails.
        if (!semaphore(info.getManifestFile().toPath()).tryAcquire()) {
            log.debug(
                    "Received Docker Bintray push request for {}:{}, in repo {} but a push operation is already running.",
                    request.dockerRepository, request.dockerTagName, info.getManifestFile().getRepoKey());
            return;
        }
        try {
            // A non-blank distribution repo key selects that repository's client; otherwise a
            // basic-auth client is created for this push and closed by try-with-resources once the
            // push ends.
            if (StringUtils.isNotBlank(distRepoKey)) {
                // authenticate with the distribution repo's Bintray client
                Bintray bintray = getDistRepoBintrayClient(distRepoKey, repoService);
                pushWithClient(request, info, bintray);
            } else {
                try (Bintray bintray = bintrayService.createBasicAuthBintrayClient()) {
                    pushWithClient(request, info, bintray);
                }
            }
        } finally {
            // release the semaphore so it can be used again
            semaphore(info.getManifestFile().toPath()).release();
        }
    }

    private void pushWithClient(BintrayDockerPushRequest request, DockerV2BintrayInfo info, Bintray bintray)
            throws BintrayCallException {
        // For subject "subj" and repo "imgs" this is "docker/subj/imgs/v2", the prefix used by the
        // layer and manifest URLs.
        String baseUrl = String.format(BINTRAY_V2_BASE_URL, request.bintraySubject, request.bintrayRepo);
        try {
            // Blobs are pushed before the manifest because the registry checks that every blob a
            // manifest references is already present.
            pingV2(bintray, request.bintraySubject, request.bintrayRepo);
            pushLayers(bintray, baseUrl, request, info);
            pushManifest(bintray, baseUrl, request, info);
            log.info("Successfully finished pushing docker tag '{}:{}' to '{}/{}'",
                    request.dockerRepository, request.dockerTagName, request.bintraySubject, request.bintrayRepo);
        } catch (BintrayCallException bce) {
            log.error(bce.getMessage());
            log.debug(bce.toString(), bce);
            // for synchronous calls a 404 is thrown as Artifactory's NotFoundException
            if (!request.async && HttpStatus.SC_NOT_FOUND == bce.getStatusCode()) {
                throw new NotFoundException(bce.getMessage());
            }
            // Any other Bintray failure, and every failure on async requests, is rethrown
            // unchanged after logging.
            throw bce;
        } catch (IllegalArgumentException iae) {
            // Argument errors raised during the calls are wrapped so callers only need to handle
            // BintrayCallException.
            throw new BintrayCallException(iae);
        }
    }

    private void pingV2(Bintray bintray, String bintraySubject, String bintrayRepo) {
        String pingUrl = String.format(BINTRAY_V2_BASE_URL, bintraySubject, bintrayRepo);
        log.info("Pinging Docker repository at '{}/{}'", bintraySubject, bintrayRepo);
        ping(bintray, pingUrl, log);
    }

    /**
     * Pushes all the layers of the given tag to Bintray.
     */
    private void pushLayers(Bintray bintray, String baseUrl, BintrayDockerPushRequest request,
            DockerV2BintrayInfo info) throws BintrayCallException {
        log.info("Pushing Docker repository tag '{}:{}' to '{}/{}'",
                request.dockerRepository, request.dockerTagName, request.bintraySubject, request.bintrayRepo);

        // One iteration per distinct digest; a failed layer throws and ends the loop, so the
        // manifest is never pushed for a partly uploaded tag.
        for (Map.Entry<String, RepoPath> blob : info.getImageDigestToPath().entrySet()) {
            pushLayer(bintray, baseUrl, request, blob);
        }
    }

    private void pushLayer(Bintray bintray, String baseUrl, BintrayDockerPushRequest request,
                           Map.Entry<String, RepoPath> blob)
            throws BintrayCallException {
        // A non-blank Bintray package name overrides the Docker repository name as the registry
        // repository segment of the URL.
        String dockerRepo = StringUtils.isNotBlank(request.bintrayPackage) ?
                request.bintrayPackage : request.dockerRepository;

        // /docker/<subject>/<repo>/v2/<package>/blobs/uploads/<uuid>?digest=<digest>
        String blobUrl = String.format(BINTRAY_BLOB_UPLOAD_URL, baseUrl, dockerRepo,
                UUID.randomUUID().toString(), "digest", blob.getKey());

        // HEAD /docker/<subject>/<repo>/v2/<package>/blobs/<digest>
        String isBlobExistUrl = String.format(BINTRAY_BLOBS_URL, baseUrl, dockerRepo, blob.getKey());

        // Used for logging
        String targetLocation = request.bintraySubject + "/" + request.bintrayRepo;
        // Used only in the log line; "sha256:ab12" is logged as "ab12".
        String layerName = blob.getKey().replace("sha256:", "");
        // Existing blobs are skipped, so repeating a push only uploads the layers that are still
        // missing.
        if (!isLayerExists(bintray, isBlobExistUrl)) {
            log.info("Pushing layer '{}' to '{}'", layerName, targetLocation);
            // The blob is uploaded with PATCH and the upload is then completed by a PUT with an
            // empty body, both sent to the same URL with the same UUID.
            try (InputStream in = repoService.getResourceStreamHandle(blob.getValue()).getInputStream();
                    InputStream emptyPutStream = new ByteArrayInputStream(new byte[0])) {

                // Using PATCH for upload the blob stream
                bintray.patch(blobUrl, BINARY_HEADERS, in);
                // Using PUT for completes the upload by sending empty DATA
                bintray.put(blobUrl, BINARY_HEADERS, emptyPutStream);
            } catch (IOException ioe) {
                // Read or close failures on the local blob stream are surfaced as Bintray call
                // failures.
                throw new BintrayCallException(ioe);
            }
        } else {
            log.info("Image '{}' already exists, skipping", blob.getKey());
        }
    }

    private void pushManifest(Bintray bintray, String baseUrl, BintrayDockerPushRequest request,
            DockerV2BintrayInfo info) throws BintrayCallException {
        log.info("Pushing manifest of tag '{}:{}' to '{}/{}'", request.dockerRepository, request.dockerTagName,
                request.bintraySubject, request.bintrayRepo);

        // PUT /docker/<subject>/<repo>/v2/<package>/manifests/<tag>
        String dockerRepo = StringUtils.isNotBlank(request.bintrayPackage) ?
                request.bintrayPackage : request.dockerRepository;
        // A non-blank Bintray tag overrides the Docker tag name, so the image can be published
        // under a different tag.
        String dockerTag = StringUtils.isNotBlank(request.bintrayTag) ? request.bintrayTag : request.dockerTagName;
        String manifestUrl = String.format(BINTRAY_MANIFESTS_URL, baseUrl, dockerRepo, dockerTag);

        // Null when no manifest type was found; otherwise holds a single Content-Type header taken
        // from the type.
        ImmutableMap<String, String> manifestTypeHeader = getManifestTypeHeader(info);
        if (manifestTypeHeader == null) {
            // no known manifest type, push a manifest converted to schema V1
            convertToV1AndPush(bintray, request, info, dockerRepo, manifestUrl);
            return;
        }

        // on 405 or 400 fall back to a manifest converted to schema V1
        try (InputStream inputStream = repoService.getResourceStreamHandle(info.getManifestFile()).getInputStream()) {
            // The stored manifest bytes are sent unchanged, with their own media type.
            bintray.put(manifestUrl, manifestTypeHeader, inputStream);
        } catch (BintrayCallException bce) {
            // Only 405 and 400 trigger the schema 1 retry; any other status is rethrown as is.
            if (bce.getStatusCode() == HttpStatus.SC_METHOD_NOT_ALLOWED ||
                    bce.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                log.warn("manifest push failed due to unsupported Schema V2 operation, " +
                        "trying to convert manifest to scheme V1 and redo.");
                log.debug("", bce);
                convertToV1AndPush(bintray, request, info, dockerRepo, manifestUrl);
            } else {
                throw bce;
            }
        } catch (IOException ioe) {
            throw new BintrayCallException(ioe);
        }
    }

    private void convertToV1AndPush(Bintray bintray, BintrayDockerPushRequest request, DockerV2BintrayInfo info,
            String dockerRepo, String manifestUrl) throws BintrayCallException {
        // Held outside the try so that the finally block can close both streams whether conversion
        // or upload succeeds or fails; closing the V1 stream first mirrors the order they were
        // opened in reverse.
        InputStream dockerSchemaV2 = null;
        InputStream dockerSchemaV1 = null;
        String manifestPath = info.getManifestFile().toPath();
        try {
            log.debug("Converting Schema V2 manifest at {} to V1", manifestPath);
            dockerSchemaV2 = repoService.getResourceStreamHandle(info.getManifestFile()).getInputStream();
            dockerSchemaV1 = convertDockerSchemeToV1(dockerSchemaV2, dockerRepo, request, info);

            log.debug("Schema conversion successful for manifest at {}, pushing...", manifestPath);
            bintray.put(manifestUrl, SCHEMA_V1_HEADER, dockerSchemaV1);
        } catch (IOException ioe) {
            throw new BintrayCallException(ioe);
        } finally {
            StreamUtils.close(dockerSchemaV1);
            StreamUtils.close(dockerSchemaV2);
        }
    }

    /**
     * Content-Type is the ManifestType's toString value; null when no type is known, which the
     * caller treats as the signal to convert.
     */
    private ImmutableMap<String, String> getManifestTypeHeader(DockerV2BintrayInfo info) {
        return info.getManifestType() == null ?
                null : ImmutableMap.of("Content-Type", info.getManifestType().toString());

    }

    /**
     * Builds a Docker work context rooted at the repository itself, used to fetch the image config
     * blob and to supply the key pair for the schema 1 manifest.
     */
    private DockerArtifactoryService createDockerRepoContext(String repoKey) {

        RepoPath repoPath = RepoPathFactory.create(repoKey);
        DockerPackageWorkContext context = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(context, repoKey);
    }

    /**
     * For a the given tag, retrieve the type of manifest type (i.e.,V1.vs V2.1......)
     *
     * @param manifestPath Full path of the manifest file at Artifactory
     */
    @Nullable
    private ManifestType getManifestType(RepoPath manifestPath) {
        // Stays null when the property is absent or blank, or when reading the properties fails.
        ManifestType manifestType = null;
        try {
            Properties manifestProperties = propertiesService.getProperties(manifestPath);
            // Only the first value of the "docker.manifest.type" property is used.
            String manifestTypeProp = manifestProperties.getFirst("docker.manifest.type");
            if (StringUtils.isNotBlank(manifestTypeProp)) {
                manifestType = ManifestType.from(manifestTypeProp);
                if (log.isDebugEnabled()) {
                    log.debug("Identified manifest type {} for manifest at path {}",
                            manifestType, manifestPath.toPath());
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a property read error degrades to the schema 1
            // push instead of aborting the tag.
            log.warn("Failed to retrieve manifest type for manifest file at path {}: {}", manifestPath, e.getMessage());
            log.debug("", e);
        }
        return manifestType;
    }

    private InputStream convertDockerSchemeToV1(InputStream inputStream, String dockerRepo,
            BintrayDockerPushRequest request, DockerV2BintrayInfo info)
            throws IOException {
        // The manifest is read fully into memory because it is needed twice, once to fetch the
        // config and once to parse the layer list.
        byte[] manifestBytes = IOUtils.toByteArray(inputStream);
        DockerArtifactoryService dockerRepoContext = createDockerRepoContext(info.getManifestFile().getRepoKey());
        // The schema 2 manifest's config blob is fetched through the repository context for the
        // given registry repository and tag.
        byte[] configJson = DockerSchemaUtils.fetchSchema2ManifestConfig(dockerRepoContext, manifestBytes, dockerRepo,
                request.dockerTagName);
        List<DockerDigest> schema2Blobs = Lists.newArrayList();
        JsonNode manifest = JsonUtil.readTree(manifestBytes);
        JsonNode layers = manifest.get("layers");
        // Layer digests are collected in manifest order, the order the converter receives them in.
        for (int i = 0; i < layers.size(); i++) {
            schema2Blobs.add(new DockerDigest(layers.get(i).get("digest").asText()));
        }
        // The converter takes the registry repository and tag, the config JSON, the layer digests
        // and the work context's key pair, and returns the schema 1 manifest bytes.
        byte[] schema1 = DockerSchema2Converter
                .convert(dockerRepo, request.dockerTagName, configJson,
                        schema2Blobs,
                        dockerRepoContext.getWorkContext().getKeyPair());

        return new ByteArrayInputStream(schema1);
    }

    /**
     * HEAD the layer id URL. If we receive an OK then there's no reason to re-push this layer.
     */
    private boolean isLayerExists(Bintray bintray, String blobUrl) {
        try {
            // The client reports a non-success response by throwing, so reaching the end without
            // an exception means the blob exists.
            bintray.head(blobUrl, null);
        } catch (BintrayCallException e) {
            log.trace("Bintray call error: ", e);
            // A 404 or any other non-OK status means the blob must be uploaded; an exception
            // carrying status 200 still counts as existing.
            if (HttpStatus.SC_OK != e.getStatusCode()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the manifest file and retrieves a map of docker digest objects to RepoPaths.
     *
     * @param tagPath      The RepoPath of the tag
     * @param manifestPath The RepoPath to the manifest.json file.
     */
    private void getBlobDigestsAndPathsFromManifest(RepoPath tagPath, RepoPath manifestPath,
            Map<String, RepoPath> imageDigestToPath) throws IOException {

        JsonNode manifest;
        try (InputStream manifestStream = repoService.getResourceStreamHandle(manifestPath).getInputStream()) {
            // The mapper ignores unknown JSON fields, so extra manifest keys do not fail parsing.
            manifest = mapper().readTree(manifestStream);
        }
        JsonNode schemaVersion = manifest.get("schemaVersion");
        // Only schemaVersion 1 uses the "fsLayers"/"blobSum" layout; any other version is read as
        // schema 2 with "layers"/"digest".
        boolean isSchemeVersion1 = schemaVersion.getIntValue() == 1;
        JsonNode fsLayers = getFsLayers(manifest, isSchemeVersion1);
        for (JsonNode fsLayer : fsLayers) {
            addLayer(tagPath, imageDigestToPath, isSchemeVersion1, fsLayer);
        }
        if (!isSchemeVersion1) {
            // according to docker spec: "{@code config} object describing the configuration of the image".
            // seems as we need to push the config layer for docker manifest schema V2
            JsonNode configLayer = manifest.get("config");
            // The schema 2 config blob is stored in the tag folder like the layers, so it is
            // pushed as one more blob; a manifest without "config" simply adds nothing.
            if (configLayer != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Found config layer in schema of manifest at {}, adding as a layer to be pushed.",
                            manifestPath.toPath());
                }
                addLayer(tagPath, imageDigestToPath, isSchemeVersion1, configLayer);
            }
        }
    }

    private void addLayer(RepoPath tagPath, Map<String, RepoPath> imageDigestToPath, boolean isSchemeVersion1,
                          JsonNode fsLayer) {
        JsonNode blobSum = getBlobSum(isSchemeVersion1, fsLayer);
        DockerDigest blobDigest = new DockerDigest(blobSum.asText());
        String blobFilename = blobDigest.filename();
        // The blob path is the tag folder plus the digest's filename, e.g. a blob stored alongside
        // "app/1.0/manifest.json"; a repeated digest overwrites the same key with the same path.
        imageDigestToPath.put(blobDigest.toString(), InternalRepoPathFactory.create(tagPath, blobFilename));
    }

    private JsonNode getBlobSum(boolean isSchemeVersion1, JsonNode fsLayer) {
        JsonNode blobSum;
        if (isSchemeVersion1) {
            blobSum = fsLayer.get("blobSum");
        } else {
            blobSum = fsLayer.get("digest");
        }
        return blobSum;
    }

    private JsonNode getFsLayers(JsonNode manifest, boolean isSchemeVersion1) {
        JsonNode fsLayers;
        if (isSchemeVersion1) {
            fsLayers = manifest.get("fsLayers");
        } else {
            fsLayers = manifest.get("layers");
        }
        return fsLayers;
    }

    /**
     * Each manifest file has its own semaphore each with a single permit
     */
    private Semaphore semaphore(String manifestRepoPath) {
        // The containsKey check skips building a new Semaphore when one already exists;
        // putIfAbsent keeps only the first instance if two threads race, and get returns that
        // shared instance.
        if (!semaphoreMap.containsKey(manifestRepoPath)) {
            semaphoreMap.putIfAbsent(manifestRepoPath, new Semaphore(1));
        }
        return semaphoreMap.get(manifestRepoPath);
    }

    /**
     * To use {@link org.springframework.transaction.annotation.Transactional} advices like
     * a required new etc, you need to call the very method in the bean's instance the aop proxy.
     * It will not work if called from another method in the same object since this will call the
     * unadvised version of the object.
     */
    private DockerV2BintrayPusher getTransactionalMe() {
        // Looks up the context bean for this interface, so the call passes through its proxy and
        // any advice applied to it.
        return ContextHelper.get().beanForType(DockerV2BintrayPusher.class);
    }

    private ObjectMapper mapper() {
        // A new mapper is built for each parse; unknown fields are ignored so manifests with extra
        // keys still parse.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
