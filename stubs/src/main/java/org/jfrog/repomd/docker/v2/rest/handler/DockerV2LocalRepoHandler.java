// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.model.CatalogIndex;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.helpers.DockerCatalogTagsSlicer;
import org.jfrog.repomd.docker.v2.helpers.DockerManifestSyncer;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;

/**
 * The registry API of a local repository. Layout inside the repository:
 * <ul>
 * <li>{@code <image>/_uploads/<uuid>}: an upload in progress</li>
 * <li>{@code <image>/_uploads/sha256__<hex>}: a completed blob no manifest has claimed yet</li>
 * <li>{@code <image>/<tag>/manifest.json} or {@code list.manifest.json}, with the blobs of the
 * manifest beside it as {@code sha256__<hex>}; a manifest pushed by digest lives in the folder
 * {@code <image>/sha256:<hex>}</li>
 * </ul>
 * Locations are answered as "/v2/..." paths; the resource turns them into full URLs.
 */
@Slf4j
public class DockerV2LocalRepoHandler implements DockerV2RepoHandler {

    private static final String UPLOADS = "_uploads";
    private static final String MANIFEST = "manifest.json";
    private static final String LIST_MANIFEST = "list.manifest.json";
    private static final String OCI_INDEX = "application/vnd.oci.image.index.v1+json";
    private static final String OCI_MANIFEST = "application/vnd.oci.image.manifest.v1+json";
    private static final String DOCKER_LIST = "application/vnd.docker.distribution.manifest.list.v2+json";
    private static final String SCHEMA1_SIGNED = "application/vnd.docker.distribution.manifest.v1+prettyjws";
    private static final String SCHEMA1 = "application/vnd.docker.distribution.manifest.v1+json";
    private static final String DSSE_ENVELOPE = "application/vnd.dsse.envelope.v1+json";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Repo<DockerWorkContext> repo;
    private final HttpHeaders httpHeaders;
    // The v2 URL of the virtual repository that delegated here, when it caches foreign layers
    // through a remote; foreign layers are never uploaded, so they are not required on push.
    private final String foreignLayersRemoteRepoBaseUrl;

    public DockerV2LocalRepoHandler(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders) {
        this(repo, httpHeaders, null);
    }

    public DockerV2LocalRepoHandler(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders,
            String foreignLayersRemoteRepoBaseUrl) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
        this.foreignLayersRemoteRepoBaseUrl = foreignLayersRemoteRepoBaseUrl;
    }

    @Override
    public String repoKey() {
        return repo.getId();
    }

    @Override
    public Response ping() {
        return Response.ok("{}").header("Docker-Distribution-Api-Version", "registry/2.0").build();
    }

    // ---------------------------------------------------------------- blobs

    @Override
    public Response isBlobExists(String dockerRepo, DockerDigest digest) {
        BlobLocation blob = findBlob(dockerRepo, digest);
        long size;
        try (InputStream in = blob == null ? null : openBlob(blob)) {
            size = in == null ? -1 : in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            log.debug("Failed to read blob {}", blob, e);
            size = -1;
        }
        if (size < 0) {
            return DockerV2Errors.blobUnknown(digest.toString());
        }
        // The blob is the entity so the length holds; a HEAD answer sends no body.
        return Response.ok(openBlob(blob), MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header(HttpHeaders.CONTENT_LENGTH, size)
                .header("Docker-Content-Digest", digest.toString())
                .build();
    }

    @Override
    public Response getBlob(String dockerRepo, DockerDigest digest) {
        BlobLocation blob = findBlob(dockerRepo, digest);
        InputStream in = blob == null ? null : openBlob(blob);
        if (in == null) {
            return DockerV2Errors.blobUnknown(digest.toString());
        }
        return Response.ok(in, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Docker-Content-Digest", digest.toString())
                .build();
    }

    @Override
    public Response getBlobStream(String dockerRepo, DockerDigest digest) {
        return getBlob(dockerRepo, digest);
    }

    @Override
    public Response startBlobUpload(String dockerImage, DockerDigest mount) {
        if (!repo.canWrite(dockerImage)) {
            return DockerV2Errors.buildUnauthorizedResponse("Not permitted to upload blob");
        }
        if (mount != null) {
            // A blob that can be found is linked into the uploads folder instead of being sent.
            BlobLocation blob = findBlob(dockerImage, mount);
            if (blob != null && copyBlob(blob, uploadedBlobPath(dockerImage, mount))) {
                return Response.status(Response.Status.CREATED)
                        .header(HttpHeaders.LOCATION, "/v2/" + dockerImage + "/blobs/" + mount)
                        .header("Docker-Content-Digest", mount.toString())
                        .build();
            }
        }
        String uuid = UUID.randomUUID().toString();
        repo.write(uploadPath(dockerImage, uuid), new ByteArrayInputStream(new byte[0]));
        return uploadResponse(Response.Status.ACCEPTED, dockerImage, uuid, 0);
    }

    @Override
    public Response getPatchedBlob(String dockerRepo, String uuid) {
        String uploadPath = uploadPath(dockerRepo, uuid);
        if (!repo.exists(uploadPath)) {
            return DockerV2Errors.blobUnknown(uuid);
        }
        return uploadResponse(Response.Status.NO_CONTENT, dockerRepo, uuid, sizeOf(uploadPath));
    }

    @Override
    public Response patchBlobUpload(String dockerRepo, String uuid, InputStream body, String contentRange) {
        String uploadPath = uploadPath(dockerRepo, uuid);
        if (!repo.exists(uploadPath)) {
            return DockerV2Errors.blobUnknown(uuid);
        }
        try {
            long size = append(uploadPath, body);
            return uploadResponse(Response.Status.ACCEPTED, dockerRepo, uuid, size);
        } catch (IOException e) {
            log.warn("Failed to upload a chunk to '{}': {}", uploadPath, e.getMessage());
            return registryError(Response.Status.INTERNAL_SERVER_ERROR, "BLOB_UPLOAD_INVALID", "blob upload invalid",
                    e.getMessage());
        }
    }

    @Override
    public Response putBlobUploadComplete(String dockerRepo, DockerDigest digest, String uuid, InputStream body) {
        String uploadPath = uploadPath(dockerRepo, uuid);
        if (!repo.exists(uploadPath)) {
            return DockerV2Errors.blobUnknown(uuid);
        }
        if (digest == null) {
            return digestInvalid("missing or invalid digest");
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(javaAlgorithm(digest));
        } catch (NoSuchAlgorithmException e) {
            return digestInvalid("unsupported digest algorithm " + digest.getAlg());
        }
        // The content is checked in a temporary file before anything is stored under the digest.
        Path temp = null;
        try {
            temp = Files.createTempFile("docker-upload-", ".blob");
            try (InputStream existing = repo.read(uploadPath);
                 OutputStream out = new DigestOutputStream(Files.newOutputStream(temp), messageDigest)) {
                existing.transferTo(out);
                if (body != null) {
                    body.transferTo(out);
                }
            }
            String actual = HexFormat.of().formatHex(messageDigest.digest());
            if (!actual.equals(digest.getHex())) {
                repo.delete(uploadPath);
                return digestInvalid("content digest is " + digest.getAlg() + ":" + actual + ", not " + digest);
            }
            String blobPath = uploadedBlobPath(dockerRepo, digest);
            try (InputStream in = Files.newInputStream(temp)) {
                repo.write(blobPath, in);
            }
            markSha256(blobPath, digest);
        } catch (IOException e) {
            log.warn("Failed to complete the upload '{}': {}", uploadPath, e.getMessage());
            return registryError(Response.Status.INTERNAL_SERVER_ERROR, "BLOB_UPLOAD_INVALID", "blob upload invalid",
                    e.getMessage());
        } finally {
            deleteQuietly(temp);
        }
        repo.delete(uploadPath);
        return Response.status(Response.Status.CREATED)
                .header(HttpHeaders.LOCATION, "/v2/" + dockerRepo + "/blobs/" + digest)
                .header("Docker-Content-Digest", digest.toString())
                .build();
    }

    // ---------------------------------------------------------------- manifests

    @Override
    public Response uploadManifest(String dockerRepo, String reference, InputStream body) {
        if (!repo.canWrite(dockerRepo)) {
            return DockerV2Errors.unauthorizedManifest(dockerRepo, "No permission to write manifest");
        }
        byte[] bytes;
        JsonNode root;
        try {
            bytes = body.readAllBytes();
            root = MAPPER.readTree(bytes);
        } catch (IOException e) {
            return DockerV2Errors.manifestInvalid(e.getMessage());
        }
        if (root == null || !root.isObject()) {
            return DockerV2Errors.manifestInvalid("manifest is not a JSON object");
        }
        DockerDigest manifestDigest = new DockerDigest("sha256:" + sha256Hex(bytes));
        String folder = dockerRepo + "/" + reference;
        boolean isList = root.has("manifests");
        try {
            if (isDigest(reference) && !manifestDigest.equals(new DockerDigest(reference))) {
                return digestInvalid("manifest digest is " + manifestDigest + ", not " + reference);
            }
            Response missing = isList ? checkChildManifests(dockerRepo, root) : linkBlobs(dockerRepo, folder, root);
            if (missing != null) {
                return missing;
            }
        } catch (RuntimeException e) {
            // an unreadable digest in the reference or in the manifest
            return DockerV2Errors.manifestInvalid(e.getMessage());
        }

        String fileName = isList ? LIST_MANIFEST : MANIFEST;
        String otherFile = folder + "/" + (isList ? MANIFEST : LIST_MANIFEST);
        if (repo.exists(otherFile)) {
            repo.delete(otherFile);
        }
        // An attestation marks the request's thread, for the host's handling of the stored manifest.
        for (JsonNode layer : root.path("layers")) {
            if (DSSE_ENVELOPE.equals(layer.path("mediaType").asText())) {
                repo.getWorkContext().mark(DSSE_ENVELOPE);
            }
        }
        String manifestPath = folder + "/" + fileName;
        repo.write(manifestPath, new ByteArrayInputStream(bytes));
        setAttribute(manifestPath, "docker.repoName", dockerRepo);
        setAttribute(manifestPath, "docker.manifest", reference);
        setAttribute(manifestPath, "docker.manifest.digest", manifestDigest.toString());
        markSha256(manifestPath, manifestDigest);
        return Response.status(Response.Status.CREATED)
                .header(HttpHeaders.LOCATION, "/v2/" + dockerRepo + "/manifests/" + manifestDigest)
                .header("Docker-Content-Digest", manifestDigest.toString())
                .build();
    }

    private Response checkChildManifests(String dockerRepo, JsonNode root) {
        for (String child : childManifests(root)) {
            if (findManifest(dockerRepo, child, true) == null) {
                return registryError(Response.Status.BAD_REQUEST, "MANIFEST_BLOB_UNKNOWN",
                        "manifest blob unknown to registry", child);
            }
        }
        return null;
    }

    /**
     * Puts every blob of the manifest beside it; one that is not under the image comes through the registered
     * {@link DockerManifestSyncer}. Answers the error when one cannot be found.
     */
    private Response linkBlobs(String dockerRepo, String folder, JsonNode root) {
        for (DockerDigest blobDigest : referencedBlobs(root)) {
            String target = folder + "/" + blobDigest.filename();
            if (repo.exists(target)) {
                continue;
            }
            BlobLocation blob = findBlobUnderImage(dockerRepo, blobDigest);
            boolean linked = blob != null ? copyBlob(blob, target)
                    : !repo.getWorkContext().dockerEnforceSearchForBlobUnderImage()
                    && DockerManifestSyncer.syncBlob(repo, blobDigest.filename(), repo.getId() + "/" + target);
            if (!linked) {
                return registryError(Response.Status.BAD_REQUEST, "MANIFEST_BLOB_UNKNOWN",
                        "blob unknown to registry", blobDigest.toString());
            }
        }
        return null;
    }

    @Override
    public Response getManifest(String dockerRepo, String reference) {
        return manifestResponse(dockerRepo, reference);
    }

    @Override
    public Response headManifest(String dockerRepo, String reference) {
        return manifestResponse(dockerRepo, reference);
    }

    private Response manifestResponse(String dockerRepo, String reference) {
        String manifestPath = findManifest(dockerRepo, reference, acceptsList());
        if (manifestPath == null) {
            return DockerV2Errors.manifestUnknown(dockerRepo);
        }
        if (!repo.canRead(manifestPath)) {
            return DockerV2Errors.unauthorizedManifest(dockerRepo, "No permission to read manifest");
        }
        byte[] bytes;
        try (InputStream in = repo.read(manifestPath)) {
            bytes = in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            log.debug("Failed to read manifest '{}'", manifestPath, e);
            return DockerV2Errors.manifestUnknown(dockerRepo);
        }
        String mediaType;
        try {
            mediaType = mediaTypeOf(MAPPER.readTree(bytes));
        } catch (IOException e) {
            mediaType = SCHEMA1_SIGNED;
        }
        // HEAD answers carry the body too, so the length header is the body's; no body is sent.
        return Response.ok(bytes).header(HttpHeaders.CONTENT_TYPE, mediaType)
                .header("Docker-Content-Digest", "sha256:" + sha256Hex(bytes))
                .build();
    }

    @Override
    public Response deleteManifest(String dockerRepo, String reference) {
        List<String> folders = new ArrayList<>();
        if (isDigest(reference)) {
            if (!isValidDigest(reference)) {
                return DockerV2Errors.manifestUnknown(dockerRepo);
            }
            DockerDigest digest = new DockerDigest(reference);
            for (Artifact manifest : repo.getWorkContext().getDockerSearcher()
                    .getManifests(repo.getId(), dockerRepo, true, true)) {
                if (digest.getHex().equals(manifest.getSha256())) {
                    folders.add(parentOf(manifest.getPath()));
                }
            }
            String digestFolder = dockerRepo + "/" + reference;
            if (!folders.contains(digestFolder) && findInFolder(digestFolder, false) != null) {
                folders.add(digestFolder);
            }
        } else if (findInFolder(dockerRepo + "/" + reference, false) != null) {
            folders.add(dockerRepo + "/" + reference);
        }
        if (folders.isEmpty()) {
            return DockerV2Errors.manifestUnknown(dockerRepo);
        }
        for (String folder : folders) {
            if (!repo.canDelete(folder)) {
                return DockerV2Errors.unauthorizedManifest(dockerRepo, "No permission to delete manifest");
            }
        }
        folders.forEach(repo::delete);
        return Response.status(Response.Status.ACCEPTED).build();
    }

    // ---------------------------------------------------------------- listings

    @Override
    public Response getTags(String dockerRepo, int maxEntries, String lastEntry, boolean repoPathRequest) {
        DockerWorkContext context = repo.getWorkContext();
        if (!repo.canRead(dockerRepo)) {
            return DockerV2Errors.nameUnknown(dockerRepo);
        }
        String tagsFile = context.getDockerTagsListFilePath(dockerRepo);
        if (!repo.exists(tagsFile)) {
            context.syncTagsIndex(repo.getId(), dockerRepo);
        }
        TagsResponse tags = readJson(tagsFile, TagsResponse.class);
        if (tags == null || tags.tags == null || tags.tags.isEmpty()) {
            return DockerV2Errors.nameUnknown(dockerRepo);
        }
        DockerPaginationElementsHolder<String> holder = new DockerPaginationElementsHolder<>();
        holder.addElements(tags.tags);
        DockerCatalogTagsSlicer.sliceCatalog(holder, maxEntries, lastEntry, context.paginationLastEntryAsInt());
        return DockerUtils.getTagsResponse(maxEntries, holder, dockerRepo, repo.getId(), repoPathRequest);
    }

    @Override
    public Response catalog(int maxEntries, String lastEntry, boolean repoPathRequest) {
        DockerWorkContext context = repo.getWorkContext();
        String catalogFile = context.getDockerCatalogFilePath();
        if (!repo.exists(catalogFile)) {
            context.syncCatalogIndex(repo.getId());
        }
        // The index lists manifest paths "<image>/<tag>/manifest.json"; the image is what is
        // left without the last two parts.
        CatalogIndex index = readJson(catalogFile, CatalogIndex.class);
        Set<String> images = new LinkedHashSet<>();
        if (index != null && index.getManifests() != null) {
            for (String manifestPath : index.getManifests()) {
                String image = parentOf(parentOf(manifestPath));
                if (!image.isEmpty()) {
                    images.add(image);
                }
            }
        }
        if (context.shouldFilterCatalogByUserPermission()) {
            images.removeIf(image -> !repo.canRead(image));
        }
        DockerPaginationElementsHolder<String> holder = new DockerPaginationElementsHolder<>();
        holder.addElements(images);
        DockerCatalogTagsSlicer.sliceCatalog(holder, maxEntries, lastEntry, context.paginationLastEntryAsInt());
        return DockerUtils.getCatalogResponse(maxEntries, holder, repo.getId(), repoPathRequest);
    }

    @Override
    public Response getReferrers(String dockerRepo, String reference, String artifactType) {
        if (!repo.getWorkContext().isReferrersApiEnabled()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return new OciReferrersHandler(repo).getReferrers(dockerRepo, reference, artifactType);
    }

    @Override
    public Response getParentManifests(String dockerRepo, String tag) {
        return new DockerGetParentManifestsHandler(repo).getParentManifests(dockerRepo, tag);
    }

    // ---------------------------------------------------------------- blob storage

    /** Where a blob was found; a repository other than this one is read through the context. */
    private record BlobLocation(String repoKey, String path) {
        String fullPath() {
            return repoKey + "/" + path;
        }
    }

    /**
     * The uploads folder of the image first, then anywhere under the image, then (unless the
     * search is held to the image) any readable blob the host finds.
     */
    private BlobLocation findBlob(String dockerRepo, DockerDigest digest) {
        BlobLocation underImage = findBlobUnderImage(dockerRepo, digest);
        DockerWorkContext context = repo.getWorkContext();
        if (underImage == null && !context.dockerEnforceSearchForBlobUnderImage()) {
            Artifact found = context.findBlob(repo.getId(), digest.filename(), DockerSearchBlobPolicy.EITHER);
            if (found != null) {
                return new BlobLocation(found.getRepoId(), found.getPath());
            }
        }
        return underImage;
    }

    /** The uploads folder of the image first, then anywhere under the image. */
    private BlobLocation findBlobUnderImage(String dockerRepo, DockerDigest digest) {
        String uploaded = uploadedBlobPath(dockerRepo, digest);
        if (repo.exists(uploaded)) {
            return new BlobLocation(repo.getId(), uploaded);
        }
        Iterable<Artifact> underImage = repo.findArtifacts(dockerRepo, digest.filename());
        if (underImage != null) {
            for (Artifact artifact : underImage) {
                if (repo.canRead(artifact.getPath())) {
                    return new BlobLocation(repo.getId(), artifact.getPath());
                }
            }
        }
        return null;
    }

    private InputStream openBlob(BlobLocation blob) {
        if (blob.repoKey().equals(repo.getId())) {
            return repo.exists(blob.path()) ? repo.read(blob.path()) : null;
        }
        return repo.getWorkContext().readGlobal(blob.fullPath());
    }

    /** Copies a blob to a path of this repository; copying through the host first, streaming if that fails. */
    private boolean copyBlob(BlobLocation blob, String targetPath) {
        if (blob.repoKey().equals(repo.getId()) && blob.path().equals(targetPath)) {
            return true;
        }
        if (repo.getWorkContext().copy(blob.fullPath(), repo.getId() + "/" + targetPath)) {
            return true;
        }
        try (InputStream in = openBlob(blob)) {
            if (in == null) {
                return false;
            }
            repo.write(targetPath, in);
            return true;
        } catch (IOException | RuntimeException e) {
            log.warn("Failed to copy blob '{}' to '{}': {}", blob.fullPath(), targetPath, e.getMessage());
            return false;
        }
    }

    /** Appends the body to the upload file and answers the new size. */
    private long append(String uploadPath, InputStream body) throws IOException {
        long existingSize = sizeOf(uploadPath);
        CountingInputStream counted;
        if (existingSize <= 0) {
            counted = new CountingInputStream(body);
            repo.write(uploadPath, counted);
            return counted.count;
        }
        // The stored part is copied aside, since the file is overwritten while it is read.
        Path temp = Files.createTempFile("docker-chunk-", ".part");
        try {
            try (InputStream in = repo.read(uploadPath)) {
                Files.copy(in, temp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            try (InputStream stored = Files.newInputStream(temp)) {
                counted = new CountingInputStream(new SequenceInputStream(stored, body));
                repo.write(uploadPath, counted);
            }
            return counted.count;
        } finally {
            deleteQuietly(temp);
        }
    }

    private long sizeOf(String path) {
        try (InputStream in = repo.read(path)) {
            return in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            return 0;
        }
    }

    private Response uploadResponse(Response.Status status, String dockerRepo, String uuid, long size) {
        return Response.status(status)
                .header(HttpHeaders.LOCATION, "/v2/" + dockerRepo + "/blobs/uploads/" + uuid)
                .header("Range", "0-" + Math.max(0, size - 1))
                .header("Docker-Upload-UUID", uuid)
                .header(HttpHeaders.CONTENT_LENGTH, 0)
                .build();
    }

    private static String uploadPath(String dockerRepo, String uuid) {
        return dockerRepo + "/" + UPLOADS + "/" + uuid;
    }

    private static String uploadedBlobPath(String dockerRepo, DockerDigest digest) {
        return dockerRepo + "/" + UPLOADS + "/" + digest.filename();
    }

    // ---------------------------------------------------------------- manifest lookup

    /**
     * The manifest file of a tag or digest folder; for a digest without a folder, any readable
     * manifest under the image with that sha256.
     */
    private String findManifest(String dockerRepo, String reference, boolean preferList) {
        String path = findInFolder(dockerRepo + "/" + reference, preferList);
        if (path != null || !isValidDigest(reference)) {
            return path;
        }
        DockerDigest digest = new DockerDigest(reference);
        path = findInFolder(dockerRepo + "/" + digest.filename(), preferList);
        if (path != null) {
            return path;
        }
        for (Artifact manifest : repo.getWorkContext().getDockerSearcher()
                .getManifests(repo.getId(), dockerRepo, true, true)) {
            if (digest.getHex().equals(manifest.getSha256())) {
                return manifest.getPath();
            }
        }
        return null;
    }

    private String findInFolder(String folder, boolean preferList) {
        String list = folder + "/" + LIST_MANIFEST;
        String single = folder + "/" + MANIFEST;
        for (String candidate : preferList ? List.of(list, single) : List.of(single, list)) {
            if (repo.exists(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Whether the client takes manifest lists; true when it names no media type at all. */
    private boolean acceptsList() {
        if (httpHeaders == null || httpHeaders.getRequestHeader(HttpHeaders.ACCEPT) == null) {
            return true;
        }
        String accept = String.join(",", httpHeaders.getRequestHeader(HttpHeaders.ACCEPT));
        return accept.isBlank() || accept.contains("*/*") || accept.contains(OCI_INDEX) || accept.contains(DOCKER_LIST);
    }

    // ---------------------------------------------------------------- manifest content

    private static String mediaTypeOf(JsonNode root) {
        String mediaType = root.path("mediaType").asText("");
        if (!mediaType.isBlank()) {
            return mediaType;
        }
        if (root.path("schemaVersion").asInt() == 1) {
            return root.has("signatures") ? SCHEMA1_SIGNED : SCHEMA1;
        }
        return root.has("manifests") ? OCI_INDEX : OCI_MANIFEST;
    }

    /** Config and layers of a manifest (fsLayers for schema 1); foreign layers with URLs are left out. */
    private static Set<DockerDigest> referencedBlobs(JsonNode root) {
        Set<DockerDigest> digests = new LinkedHashSet<>();
        if (root.path("schemaVersion").asInt() == 1) {
            root.path("fsLayers").forEach(layer -> addDigest(digests, layer.path("blobSum").asText("")));
            return digests;
        }
        addDigest(digests, root.path("config").path("digest").asText(""));
        for (JsonNode layer : root.path("layers")) {
            boolean foreign = layer.has("urls") || layer.path("mediaType").asText("").contains("foreign");
            if (!foreign) {
                addDigest(digests, layer.path("digest").asText(""));
            }
        }
        return digests;
    }

    private static void addDigest(Set<DockerDigest> digests, String value) {
        if (!value.isBlank()) {
            digests.add(new DockerDigest(value));
        }
    }

    private static List<String> childManifests(JsonNode root) {
        List<String> children = new ArrayList<>();
        root.path("manifests").forEach(child -> {
            String digest = child.path("digest").asText("");
            if (!digest.isBlank()) {
                children.add(digest);
            }
        });
        return children;
    }

    // ---------------------------------------------------------------- small helpers

    private <T> T readJson(String path, Class<T> type) {
        if (!repo.exists(path)) {
            return null;
        }
        try (InputStream in = repo.read(path)) {
            return MAPPER.readValue(in, type);
        } catch (IOException | RuntimeException e) {
            log.warn("Failed to read index file '{}/{}': {}", repo.getId(), path, e.getMessage());
            return null;
        }
    }

    private void setAttribute(String path, String key, String value) {
        try {
            repo.setAttributes(path, key, value);
        } catch (RuntimeException e) {
            log.debug("Failed to set '{}' on '{}'", key, path, e);
        }
    }

    private void markSha256(String path, DockerDigest digest) {
        if (digest.isSha2()) {
            setAttribute(path, "sha256", digest.getHex());
        }
    }

    private static boolean isDigest(String reference) {
        return reference != null && reference.contains(":");
    }

    private static boolean isValidDigest(String reference) {
        try {
            new DockerDigest(reference);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private static String javaAlgorithm(DockerDigest digest) throws NoSuchAlgorithmException {
        return switch (digest.getAlg()) {
            case "sha256" -> "SHA-256";
            case "sha512" -> "SHA-512";
            default -> throw new NoSuchAlgorithmException(digest.getAlg());
        };
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteQuietly(Path path) {
        if (path != null) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                log.debug("Failed to delete temporary file {}", path, e);
            }
        }
    }

    private static Response digestInvalid(String detail) {
        return registryError(Response.Status.BAD_REQUEST, "DIGEST_INVALID",
                "provided digest did not match uploaded content", detail);
    }

    /** Registry errors that have no factory in DockerV2Errors, in the same body format. */
    private static Response registryError(Response.Status status, String code, String message, Object detail) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("detail", detail);
        try {
            return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(MAPPER.writeValueAsString(Map.of("errors", List.of(error)))).build();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class CountingInputStream extends FilterInputStream {
        private long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }
}
