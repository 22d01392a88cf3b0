// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.convertion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.jfrog.repomd.docker.v2.model.DockerDigest;

/**
 * Builds a schema 1 manifest from a schema 2 image: one fsLayer and one history entry per layer,
 * top layer first, with v1 image ids chained through "parent"; the top entry carries the image
 * config. Plain stand-in: the result is not signed (media type
 * application/vnd.docker.distribution.manifest.v1+json), the key pair is not used.
 */
public final class DockerSchema2Converter {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DockerSchema2Converter() {
    }

    /**
     * @param configJson the image config blob
     * @param layers     the layer digests, base layer first
     * @throws IOException when the config is not JSON
     */
    public static byte[] convert(String dockerRepo, String tag, byte[] configJson, List<DockerDigest> layers,
            KeyPair keyPair) throws IOException {
        JsonNode config = MAPPER.readTree(configJson);
        if (config == null || !config.isObject()) {
            throw new IOException("Image config of " + dockerRepo + ":" + tag + " is not a JSON object");
        }
        List<JsonNode> layerHistory = new ArrayList<>();
        for (JsonNode entry : config.path("history")) {
            if (!entry.path("empty_layer").asBoolean(false)) {
                layerHistory.add(entry);
            }
        }

        // v1 entries, base layer first
        List<ObjectNode> v1Entries = new ArrayList<>();
        String parent = null;
        for (int i = 0; i < layers.size(); i++) {
            String id = sha256Hex(layers.get(i) + " " + (parent == null ? "" : parent));
            ObjectNode v1;
            if (i == layers.size() - 1) {
                v1 = ((ObjectNode) config).deepCopy();
                v1.remove("history");
                v1.remove("rootfs");
            } else {
                v1 = MAPPER.createObjectNode();
                JsonNode history = i < layerHistory.size() ? layerHistory.get(i) : null;
                if (history != null && history.has("created")) {
                    v1.set("created", history.get("created"));
                }
                if (history != null && history.has("created_by")) {
                    v1.putObject("container_config").putArray("Cmd").add(history.get("created_by").asText());
                }
            }
            v1.put("id", id);
            if (parent != null) {
                v1.put("parent", parent);
            }
            v1Entries.add(v1);
            parent = id;
        }

        ObjectNode manifest = MAPPER.createObjectNode();
        manifest.put("schemaVersion", 1);
        manifest.put("name", dockerRepo);
        manifest.put("tag", tag);
        manifest.put("architecture", config.path("architecture").asText("amd64"));
        ArrayNode fsLayers = manifest.putArray("fsLayers");
        ArrayNode history = manifest.putArray("history");
        for (int i = layers.size() - 1; i >= 0; i--) {
            fsLayers.addObject().put("blobSum", layers.get(i).toString());
            history.addObject().put("v1Compatibility", MAPPER.writeValueAsString(v1Entries.get(i)));
        }
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest);
    }

    private static String sha256Hex(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
