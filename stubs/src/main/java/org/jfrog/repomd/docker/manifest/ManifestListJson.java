// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.manifest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A manifest list / OCI image index (also the body of an OCI referrers response): the child
 * manifest descriptors. Read and written with Jackson 2.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManifestListJson {
    public int schemaVersion = 2;
    public String mediaType;
    public List<ManifestJson> manifests = new ArrayList<>();

    /**
     * One child descriptor. Ordered (and made unique in sorted sets) by digest.
     */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ManifestJson implements Comparable<ManifestJson> {
        public String mediaType;
        public String digest;
        public long size;
        public JsonNode platform;
        public String artifactType;
        public Map<String, String> annotations;

        /**
         * The type named by the descriptor's media type (signed schema 1 when it names none).
         */
        @JsonIgnore
        public ManifestType getManifestType() {
            return ManifestType.from(mediaType);
        }

        @Override
        public int compareTo(ManifestJson other) {
            return String.valueOf(digest).compareTo(String.valueOf(other.digest));
        }
    }
}
