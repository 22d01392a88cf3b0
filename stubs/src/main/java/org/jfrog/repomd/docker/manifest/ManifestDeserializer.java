// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.manifest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.util.DockerSchemaUtils;
import org.jfrog.repomd.docker.v2.model.DockerBlobInfo;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.model.ManifestMetadata;

/**
 * Reads a single-image manifest (schema 1, schema 2 or OCI) and, for schema 2 and OCI, its image
 * config blob into a {@link ManifestMetadata}.
 */
public final class ManifestDeserializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ManifestDeserializer() {
    }

    /**
     * @param repo           the repository holding the manifest; the config blob is looked for in
     *                       the tag folder "dockerRepo/tag/", then anywhere the work context finds it
     * @param manifestDigest the digest of the manifest itself
     * @throws IOException when the manifest or its config cannot be read
     */
    public static ManifestMetadata deserialize(Repo<DockerWorkContext> repo, String dockerRepo, String tag,
            ManifestType manifestType, byte[] manifestBytes, DockerDigest manifestDigest) throws IOException {
        JsonNode manifest = MAPPER.readTree(manifestBytes);
        if (manifest == null || !manifest.isObject()) {
            throw new IOException("Manifest of " + dockerRepo + ":" + tag + " is not a JSON object");
        }
        ManifestMetadata metadata = new ManifestMetadata();
        metadata.tagInfo.title = dockerRepo + ":" + tag;
        metadata.tagInfo.digest = manifestDigest;
        if (manifestType.isSchema1()) {
            readSchema1(manifest, metadata);
        } else if (manifestType.isNewManifest()) {
            byte[] config = DockerSchemaUtils.fetchSchema2ManifestConfig(repo, manifestBytes, dockerRepo, tag);
            readSchema2(manifest, MAPPER.readTree(config), metadata);
            metadata.tagInfo.totalSize += manifest.path("config").path("size").asLong(config.length);
        } else {
            throw new IOException("Not a single-image manifest: " + manifestType);
        }
        return metadata;
    }

    private static void readSchema2(JsonNode manifest, JsonNode config, ManifestMetadata metadata) {
        readImageConfig(config.path("config"), metadata);
        // The history entries that are not marked empty belong to the layers, in the same order.
        List<JsonNode> layerHistory = new ArrayList<>();
        for (JsonNode entry : config.path("history")) {
            if (!entry.path("empty_layer").asBoolean(false)) {
                layerHistory.add(entry);
            }
        }
        int i = 0;
        for (JsonNode layer : manifest.path("layers")) {
            DockerBlobInfo blob = new DockerBlobInfo();
            blob.digest = layer.path("digest").asText(null);
            blob.size = layer.path("size").asLong(0);
            String hex = blob.digest == null ? "" : blob.digest.substring(blob.digest.indexOf(':') + 1);
            blob.id = hex;
            blob.shortId = hex.substring(0, Math.min(12, hex.length()));
            JsonNode history = i < layerHistory.size() ? layerHistory.get(i) : null;
            blob.created = history != null ? history.path("created").asText(null) : config.path("created").asText(null);
            setCommand(blob, history != null ? history.path("created_by").asText(null) : null);
            metadata.blobsInfo.add(blob);
            metadata.tagInfo.totalSize += blob.size;
            i++;
        }
    }

    private static void readSchema1(JsonNode manifest, ManifestMetadata metadata) throws IOException {
        JsonNode fsLayers = manifest.path("fsLayers");
        JsonNode history = manifest.path("history");
        // Entry 0 is the top layer; the blobs are listed base layer first.
        for (int i = fsLayers.size() - 1; i >= 0; i--) {
            JsonNode v1 = history.has(i) ? MAPPER.readTree(history.get(i).path("v1Compatibility").asText("{}")) : null;
            DockerBlobInfo blob = new DockerBlobInfo();
            blob.digest = fsLayers.get(i).path("blobSum").asText(null);
            if (v1 != null) {
                blob.id = v1.path("id").asText(null);
                blob.created = v1.path("created").asText(null);
                blob.size = v1.path("Size").asLong(0);
                JsonNode cmd = v1.path("container_config").path("Cmd");
                setCommand(blob, cmd.isArray() ? joinText(cmd) : null);
                if (i == 0) {
                    readImageConfig(v1.path("config"), metadata);
                }
            }
            if (blob.id != null) {
                blob.shortId = blob.id.substring(0, Math.min(12, blob.id.length()));
            }
            metadata.blobsInfo.add(blob);
            metadata.tagInfo.totalSize += blob.size;
        }
    }

    /**
     * Ports, volumes and labels of the image's run configuration.
     */
    private static void readImageConfig(JsonNode runConfig, ManifestMetadata metadata) {
        runConfig.path("ExposedPorts").fieldNames().forEachRemaining(metadata.tagInfo.ports::add);
        runConfig.path("Volumes").fieldNames().forEachRemaining(metadata.tagInfo.volumes::add);
        Iterator<Map.Entry<String, JsonNode>> labels = runConfig.path("Labels").fields();
        while (labels.hasNext()) {
            Map.Entry<String, JsonNode> label = labels.next();
            metadata.tagInfo.labels.put(label.getKey(), label.getValue().asText());
        }
    }

    private static void setCommand(DockerBlobInfo blob, String createdBy) {
        blob.command = createdBy;
        if (createdBy == null) {
            return;
        }
        String text = createdBy.strip();
        for (String prefix : new String[]{"/bin/sh -c #(nop)", "/bin/sh -c"}) {
            if (text.startsWith(prefix)) {
                text = text.substring(prefix.length()).strip();
                break;
            }
        }
        blob.commandText = text;
    }

    private static String joinText(JsonNode array) {
        List<String> parts = new ArrayList<>();
        array.forEach(part -> parts.add(part.asText()));
        return String.join(" ", parts);
    }
}
