// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.handler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.model.ReferrersIndex;
import org.jfrog.repomd.docker.util.DockerUtils;

/**
 * The OCI referrers API of a local or cache repository. The referrers index file of an image
 * holds one JSON line per subject digest: {"subject":..,"referrers":[descriptors]}.
 */
@Slf4j
public class OciReferrersHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Repo<DockerWorkContext> repo;

    public OciReferrersHandler(Repo<DockerWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * The manifests whose subject is the reference, as an OCI image index, narrowed to one artifact
     * type when one is given. The index file is built first when it is missing.
     */
    public Response getReferrers(String dockerRepo, String reference, String artifactType) {
        String indexPath = DockerUtils.getReferrersIndexFilePath(dockerRepo);
        if (!repo.exists(indexPath)) {
            repo.getWorkContext().syncReferrersIndex(repo.getId(), dockerRepo);
        }
        List<ManifestListJson.ManifestJson> referrers = new ArrayList<>();
        Optional<InputStream> stream = repo.artifactStream(indexPath);
        if (stream.isPresent()) {
            try (InputStream in = stream.get(); BufferedReader reader = getBufferedReader(in)) {
                OciReferrerItem item = getAllOciReferrerItems(MAPPER, reader, OciReferrerItem.class)
                        .getReferrers().get(reference);
                if (item != null) {
                    for (OciReferrersDescriptor descriptor : item.getReferrers()) {
                        if (artifactType == null || artifactType.equals(descriptor.getArtifactType())) {
                            referrers.add(toManifestJson(descriptor));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                log.warn("Failed to read referrers index '{}/{}': {}", repo.getId(), indexPath, e.getMessage());
                return Response.serverError().build();
            }
        }
        ManifestListJson index = DockerUtils.buildEmptyListManifest();
        index.manifests = referrers;
        return DockerUtils.buildReferrersResponse(index, artifactType);
    }

    public static BufferedReader getBufferedReader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Reads a referrers index file, one item per line, keyed by subject digest.
     */
    public static <T extends OciReferrerItem> ReferrersIndex getAllOciReferrerItems(ObjectMapper mapper,
            BufferedReader reader, Class<T> itemType) throws IOException {
        ReferrersIndex index = new ReferrersIndex();
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.isBlank()) {
                T item = mapper.readValue(line, itemType);
                index.getReferrers().put(item.getSubject(), item);
            }
        }
        return index;
    }

    // A descriptor as the referrers API lists it: the index keeps the tag, subject and config too.
    private static ManifestListJson.ManifestJson toManifestJson(OciReferrersDescriptor descriptor) {
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = MAPPER.convertValue(descriptor, Map.class);
        fields.remove("tag");
        fields.remove("subject");
        fields.remove("config");
        return MAPPER.convertValue(fields, ManifestListJson.ManifestJson.class);
    }

    /**
     * The referrers of one subject digest.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OciReferrerItem {
        private String subject;
        private Set<OciReferrersDescriptor> referrers;
    }

    /**
     * A manifest that names a subject, read from the manifest body; digest, size and tag come from
     * the stored file.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class OciReferrersDescriptor {
        private String mediaType;
        private String digest;
        private Long size;
        private String artifactType;
        private Map<String, Object> annotations;
        private Map<String, Object> subject;
        private Map<String, Object> config;
        private String tag;

        /** The digest of the manifest's config, or null without a config. */
        @JsonIgnore
        public String getConfigDigest() {
            return config == null ? null : (String) config.get("digest");
        }
    }
}
