// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.manifest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stored manifest: its bytes, parsed JSON and type.
 */
public class DockerManifest {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final byte[] bytes;
    private final JsonNode json;
    private final ManifestType type;

    private DockerManifest(byte[] bytes, JsonNode json, ManifestType type) {
        this.bytes = bytes;
        this.json = json;
        this.type = type;
    }

    /**
     * Reads (without closing) the stream as a manifest.
     *
     * @param type the declared type, or null to detect it from the content
     * @throws IOException when the content is not a JSON object
     */
    public static DockerManifest fromStream(InputStream in, ManifestType type) throws IOException {
        byte[] bytes = in.readAllBytes();
        JsonNode json = MAPPER.readTree(bytes);
        if (json == null || !json.isObject()) {
            throw new IOException("Manifest content is not a JSON object");
        }
        return new DockerManifest(bytes, json, type != null ? type : ManifestType.from(bytes));
    }

    /**
     * The manifest as a list.
     *
     * @throws IllegalStateException when it is not a manifest list or image index
     */
    public ManifestListJson toManifestListJsonObject() throws IOException {
        if (!type.isList()) {
            throw new IllegalStateException("Manifest of type " + type + " is not a manifest list");
        }
        ManifestListJson list = MAPPER.treeToValue(json, ManifestListJson.class);
        if (list.mediaType == null) {
            list.mediaType = type.toString();
        }
        return list;
    }
}
