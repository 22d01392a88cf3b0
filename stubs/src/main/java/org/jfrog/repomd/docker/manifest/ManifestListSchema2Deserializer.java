// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.manifest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads a schema 2 manifest list or an OCI image index.
 */
@Slf4j
public final class ManifestListSchema2Deserializer {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ManifestListSchema2Deserializer() {
    }

    /**
     * @param isOci whether the list is an OCI index; fills the media type when the body has none
     * @return the list, or null when the bytes are not a manifest list
     */
    public static ManifestListJson deserialize(byte[] manifestBytes, boolean isOci) {
        try {
            ManifestListJson list = MAPPER.readValue(manifestBytes, ManifestListJson.class);
            if (list == null || list.manifests == null) {
                return null;
            }
            if (list.mediaType == null) {
                list.mediaType = (isOci ? ManifestType.OciIndex : ManifestType.Schema2List).toString();
            }
            return list;
        } catch (Exception e) {
            log.debug("Failed to read manifest list", e);
            return null;
        }
    }
}
