// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.manifest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Locale;

import jakarta.ws.rs.core.MediaType;

/**
 * The manifest media types of the Docker and OCI registry APIs. {@code toString()} is the media
 * type.
 */
public enum ManifestType {
    Schema1("application/vnd.docker.distribution.manifest.v1+json"),
    Schema1Signed("application/vnd.docker.distribution.manifest.v1+prettyjws"),
    Schema2("application/vnd.docker.distribution.manifest.v2+json"),
    Schema2List("application/vnd.docker.distribution.manifest.list.v2+json"),
    OciManifest("application/vnd.oci.image.manifest.v1+json"),
    OciIndex("application/vnd.oci.image.index.v1+json");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String mediaType;

    ManifestType(String mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isSchema1() {
        return this == Schema1 || this == Schema1Signed;
    }

    /**
     * A single-image manifest of schema 2 or OCI (one with a config and layers).
     */
    public boolean isNewManifest() {
        return this == Schema2 || this == OciManifest;
    }

    public boolean isList() {
        return this == Schema2List || this == OciIndex;
    }

    public boolean isOci() {
        return this == OciManifest || this == OciIndex;
    }

    /**
     * The type whose media type equals the value exactly, or null.
     */
    public static ManifestType fromExactMatch(String mediaType) {
        if (mediaType == null) {
            return null;
        }
        for (ManifestType type : values()) {
            if (type.mediaType.equals(mediaType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type of a media type value, ignoring case, surrounding blanks and parameters (e.g.
     * "; charset=utf-8"). Anything else, including null, "application/json" and wildcards, is the
     * legacy signed schema 1 that registries serve to clients asking for no newer type.
     */
    public static ManifestType from(String mediaType) {
        if (mediaType != null) {
            String bare = mediaType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            for (ManifestType type : values()) {
                if (type.mediaType.equals(bare)) {
                    return type;
                }
            }
        }
        return Schema1Signed;
    }

    public static ManifestType from(MediaType mediaType) {
        return from(mediaType == null ? null : mediaType.getType() + "/" + mediaType.getSubtype());
    }

    /**
     * The type of a manifest body, detected from its content; signed schema 1 when nothing tells.
     *
     * @throws IOException when the body is not JSON
     */
    public static ManifestType from(byte[] manifest) throws IOException {
        ManifestType type = detect(MAPPER.readTree(manifest));
        return type == null ? Schema1Signed : type;
    }

    /**
     * The type of a manifest body: its "mediaType" field when it names a known type, else what its
     * structure shows (schema 1 by "schemaVersion": 1; an OCI index or image manifest without
     * "mediaType", which OCI allows). Null when neither tells or the body is not JSON.
     */
    public static ManifestType fromExactMatch(byte[] manifest) {
        try {
            return detect(MAPPER.readTree(manifest));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static ManifestType detect(JsonNode root) {
        if (root == null || !root.isObject()) {
            return null;
        }
        JsonNode mediaTypeNode = root.get("mediaType");
        if (mediaTypeNode != null && mediaTypeNode.isTextual()) {
            ManifestType type = fromExactMatch(mediaTypeNode.asText());
            if (type != null) {
                return type;
            }
        }
        int schemaVersion = root.path("schemaVersion").asInt(0);
        if (schemaVersion == 1) {
            return root.has("signatures") ? Schema1Signed : Schema1;
        }
        if (schemaVersion == 2 && mediaTypeNode == null) {
            if (root.has("manifests")) {
                return OciIndex;
            }
            if (root.has("config") && root.has("layers")) {
                return OciManifest;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
