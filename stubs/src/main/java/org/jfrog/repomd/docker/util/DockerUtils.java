// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import lombok.extern.slf4j.Slf4j;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.DockerSearcher;
import org.jfrog.repomd.docker.v2.rest.response.CatalogResponse;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;

/**
 * Docker path layout, tag rules and registry responses.
 * <p>
 * V2 layout (repository-relative): "image/tag/manifest.json" or "image/tag/list.manifest.json",
 * with the image's blobs beside it as "sha256__hex"; manifests pulled by digest sit in
 * "image/sha256__hex/". V1 layout: "repositories/repo/_index_images.json",
 * "repositories/repo/tag/tag.json" and per image ".images/id/{json,layer.tar,ancestry}".
 */
@Slf4j
public final class DockerUtils {
    private static final String REGISTRY_API_VERSION = "registry/2.0";
    private static final Pattern TAG = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}");

    /** Shared Jackson 2 mapper; unknown properties are ignored on read. */
    public static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DockerUtils() {
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    // ---- V2 paths

    public static String getBlobPath(String dockerImage, String tag, String filename) {
        return String.join("/", dockerImage, tag, filename);
    }

    public static String getManifestRelativePath(String dockerImage, String tag) {
        return getBlobPath(dockerImage, tag, getManifestFileName(false));
    }

    public static String getManifestFileName(boolean isList) {
        return isList ? "list.manifest.json" : "manifest.json";
    }

    /**
     * "sha256:abc" gives the folder name "sha256__abc"; anything else is returned unchanged.
     */
    public static String getManifestSha2FilenameFromDigest(String digest) {
        return DockerDigest.isValidDigest(digest) ? new DockerDigest(digest).filename() : digest;
    }

    /**
     * The repository-relative path of an image's referrers index file.
     */
    public static String getReferrersIndexFilePath(String dockerImage) {
        return ".jfrog/" + dockerImage + "/referrers.json";
    }

    /**
     * "repoKey/path" of the artifact, the form the work context copies from and to.
     */
    public static String getFullPath(Artifact artifact, DockerWorkContext workContext) {
        return artifact.getRepoId() + "/" + artifact.getPath();
    }

    /**
     * The bare hex of a sha256 value given with or without its "sha256:"/"sha256__" prefix.
     */
    public static String getSha256Value(String sha256) {
        if (sha256 == null) {
            return null;
        }
        if (sha256.startsWith("sha256:")) {
            return sha256.substring("sha256:".length());
        }
        if (sha256.startsWith("sha256__")) {
            return sha256.substring("sha256__".length());
        }
        return sha256;
    }

    // ---- V1 paths

    public static String repoIndexImagesPath(String dockerRepo) {
        return "repositories/" + dockerRepo + "/_index_images.json";
    }

    public static String tagJsonPath(String dockerRepo, String tag) {
        return "repositories/" + dockerRepo + "/" + tag + "/tag.json";
    }

    public static String imagePath(String imageId) {
        return ".images/" + imageId;
    }

    public static String imageJsonPath(String imageId) {
        return imagePath(imageId) + "/json";
    }

    public static String imageBinaryPath(String imageId) {
        return imagePath(imageId) + "/layer.tar";
    }

    public static String imageAncestryPath(String imageId) {
        return imagePath(imageId) + "/ancestry";
    }

    // ---- tags and manifest lists

    /**
     * A tag follows the registry grammar ([A-Za-z0-9_][A-Za-z0-9_.-]{0,127}); with filterDigests
     * set, the digest folders of manifests pulled by digest ("sha256__hex") are not tags.
     */
    public static boolean isValidTag(String tag, boolean filterDigests) {
        if (tag == null || !TAG.matcher(tag).matches()) {
            return false;
        }
        return !(filterDigests && tag.contains("__") && DockerDigest.isValidDigest(tag.replaceFirst("__", ":")));
    }

    /**
     * "tag-arch", the tag a platform's manifest of a list is stored under, e.g. "1.0-arm64v8".
     */
    public static String getArchTag(String tag, String architecture) {
        return tag + "-" + architecture;
    }

    /**
     * The platform's architecture and variant (e.g. "amd64", "arm64v8"), or null when the
     * descriptor names none or "unknown" (as attestation manifests do).
     */
    public static String getImageArchitecture(ManifestListJson.ManifestJson manifest, DockerDigest digest) {
        JsonNode platform = manifest.platform;
        String architecture = platform == null ? null : platform.path("architecture").asText(null);
        if (architecture == null || architecture.isBlank() || "unknown".equals(architecture)) {
            log.debug("No architecture for child manifest {}", digest);
            return null;
        }
        String variant = platform.path("variant").asText("");
        return architecture + variant;
    }

    /**
     * True when every child of the list is a manifest or a manifest list (not some other blob).
     */
    public static boolean isManifestListContainsOnlyManifestsBlobs(ManifestListJson manifestList) {
        return manifestList.manifests != null && manifestList.manifests.stream()
                .allMatch(m -> m != null && ManifestType.fromExactMatch(m.mediaType) != null);
    }

    public static ManifestListJson buildEmptyListManifest() {
        ManifestListJson index = new ManifestListJson();
        index.schemaVersion = 2;
        index.mediaType = ManifestType.OciIndex.toString();
        index.manifests = new ArrayList<>();
        return index;
    }

    // ---- responses

    /**
     * The OCI referrers response: an image index of the referrers (empty for null). A given
     * artifactType is reported as applied with the OCI-Filters-Applied header.
     */
    public static Response buildReferrersResponse(ManifestListJson referrers, String artifactType) {
        ManifestListJson index = buildEmptyListManifest();
        if (referrers != null && referrers.manifests != null) {
            index.manifests = referrers.manifests;
        }
        Response.ResponseBuilder response = Response.ok(index, ManifestType.OciIndex.toString())
                .header("Docker-Distribution-Api-Version", REGISTRY_API_VERSION);
        if (artifactType != null) {
            response.header("OCI-Filters-Applied", "artifactType");
        }
        return response.build();
    }

    /**
     * The tags list response of a page of tags, with a next-page Link header when more follow.
     * With repoPathRequest the client came by repository path ("/v2/repoKey/image/..."), so the
     * image's name is "repoKey/image".
     */
    public static Response getTagsResponse(int maxEntries, DockerPaginationElementsHolder<String> holder,
            String dockerImage, String repoKey, boolean repoPathRequest) {
        String name = repoPathRequest ? repoKey + "/" + dockerImage : dockerImage;
        TagsResponse body = new TagsResponse(name);
        body.tags.addAll(holder.getElements());
        Response.ResponseBuilder response = Response.ok(body, MediaType.APPLICATION_JSON)
                .header("Docker-Distribution-Api-Version", REGISTRY_API_VERSION);
        addNextLink(response, v2Base(repoKey, repoPathRequest) + dockerImage + "/tags/list", maxEntries, holder);
        return response.build();
    }

    /**
     * The catalog response of a page of images. With includeRepoPath the images are listed as
     * "repoKey/image", the names clients of the repository-path method pull them by.
     */
    public static Response getCatalogResponse(int maxEntries, DockerPaginationElementsHolder<String> holder,
            String repoKey, boolean includeRepoPath) {
        CatalogResponse body = new CatalogResponse();
        for (String image : holder.getElements()) {
            body.repositories.add(includeRepoPath ? repoKey + "/" + image : image);
        }
        Response.ResponseBuilder response = Response.ok(body, MediaType.APPLICATION_JSON)
                .header("Docker-Distribution-Api-Version", REGISTRY_API_VERSION);
        addNextLink(response, v2Base(repoKey, includeRepoPath) + "_catalog", maxEntries, holder);
        return response.build();
    }

    /**
     * The tags of an image from its stored manifests ("image/tag/manifest.json" or
     * "image/tag/list.manifest.json"), sorted.
     */
    public static TagsResponse getTagsResponseFromDb(String repoKey, String dockerImage, DockerSearcher searcher,
            boolean filterDigests) {
        Set<String> tags = new TreeSet<>();
        for (Artifact manifest : searcher.getManifests(repoKey, dockerImage, true, true)) {
            String path = manifest.getPath();
            int fileSlash = path.lastIndexOf('/');
            int tagSlash = fileSlash <= 0 ? -1 : path.lastIndexOf('/', fileSlash - 1);
            if (tagSlash < 0 || !path.substring(0, tagSlash).equals(dockerImage)) {
                continue;
            }
            String tag = path.substring(tagSlash + 1, fileSlash);
            if (isValidTag(tag, filterDigests)) {
                tags.add(tag);
            }
        }
        TagsResponse response = new TagsResponse(dockerImage);
        response.tags.addAll(tags);
        return response;
    }

    // ---- blobs and metrics

    /**
     * A blob with this file name ("sha256__hex") anywhere the repository's work context may read,
     * found the way the policy says.
     */
    public static Artifact getBlobGlobally(Repo<DockerWorkContext> repo, String blobFilename,
            DockerSearchBlobPolicy searchPolicy) {
        return repo.getWorkContext().findBlob(repo.getId(), blobFilename, searchPolicy);
    }

    /**
     * Records the layer count and layer sizes of a schema 2 / OCI image manifest.
     *
     * @throws IOException when the manifest is not JSON
     */
    public static void extractAndReportLayerMetrics(byte[] manifestBytes) throws IOException {
        JsonNode layers = objectMapper.readTree(manifestBytes).path("layers");
        if (!layers.isArray()) {
            return;
        }
        DistributionSummary.builder("docker.manifest.layers")
                .description("Number of layers per pushed image manifest")
                .register(Metrics.globalRegistry)
                .record(layers.size());
        DistributionSummary layerSize = DistributionSummary.builder("docker.manifest.layer.size")
                .description("Size of the layers of pushed image manifests")
                .baseUnit("bytes")
                .register(Metrics.globalRegistry);
        for (JsonNode layer : layers) {
            layerSize.record(layer.path("size").asLong(0));
        }
    }

    /**
     * Where a client reaches the repository's v2 API: "/v2/repoKey/" when it came by repository
     * path, else the API's own "/api/docker/repoKey/v2/".
     */
    private static String v2Base(String repoKey, boolean repoPathRequest) {
        return repoPathRequest ? "/v2/" + repoKey + "/" : "/api/docker/" + repoKey + "/v2/";
    }

    private static void addNextLink(Response.ResponseBuilder response, String path, int maxEntries,
            DockerPaginationElementsHolder<String> holder) {
        String last = holder.getNextLastEntry();
        if (!holder.hasMoreElements() || last == null) {
            return;
        }
        String query = "?n=" + maxEntries + "&last=" + URLEncoder.encode(last, StandardCharsets.UTF_8);
        response.header("Link", "<" + path + query + ">; rel=\"next\"");
    }
}
