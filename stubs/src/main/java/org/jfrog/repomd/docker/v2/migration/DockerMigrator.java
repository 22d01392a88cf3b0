// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.util.DockerUtils;

/**
 * Migrates the tags of a V1 repository into a V2 repository: per tag "repo:tag" the layers of the
 * tag's image and its ancestors become blobs "repo/tag/sha256__hex" and a schema 1 manifest
 * "repo/tag/manifest.json" is written. Plain stand-in: the manifest is not signed (the key pair is
 * not used). A tag that fails is logged and skipped.
 */
@Slf4j
public class DockerMigrator {
    private final Repo<DockerWorkContext> fromRepo;
    private final Repo<DockerWorkContext> toRepo;

    public DockerMigrator(Repo<DockerWorkContext> fromRepo, Repo<DockerWorkContext> toRepo) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
    }

    public void migrate(DockerMigration migration, KeyPair keyPair) {
        log.info("Migrating docker V1 tags from '{}' to '{}'", fromRepo.getId(), migration.targetRepo);
        Iterable<Artifact> tagFiles = fromRepo.findArtifacts("repositories", "tag.json");
        int migrated = 0;
        for (Artifact tagFile : tagFiles == null ? List.<Artifact>of() : tagFiles) {
            // repositories/<repo>/<tag>/tag.json
            String tagFolder = StringUtils.substringBeforeLast(tagFile.getPath(), "/");
            String tag = StringUtils.substringAfterLast(tagFolder, "/");
            String dockerRepo = StringUtils.substringBeforeLast(StringUtils.removeStart(tagFolder, "repositories/"), "/");
            try {
                migrateTag(dockerRepo, tag, tagFile.getPath());
                migrated++;
            } catch (IOException | RuntimeException e) {
                log.warn("Failed to migrate docker tag '{}:{}' from '{}': {}", dockerRepo, tag, fromRepo.getId(),
                        e.getMessage());
                log.debug("", e);
            }
        }
        log.info("Migrated {} docker tags from '{}' to '{}'", migrated, fromRepo.getId(), migration.targetRepo);
    }

    private void migrateTag(String dockerRepo, String tag, String tagJsonPath) throws IOException {
        String imageId = fromRepo.getAttribute(tagJsonPath, "docker.tag.content");
        if (StringUtils.isBlank(imageId)) {
            imageId = readJson(tagJsonPath).asText(null);
        }
        if (StringUtils.isBlank(imageId)) {
            throw new IOException("No image id in " + tagJsonPath);
        }
        // the image first, then its ancestors
        List<String> ancestry = new ArrayList<>();
        if (fromRepo.exists(DockerUtils.imageAncestryPath(imageId))) {
            readJson(DockerUtils.imageAncestryPath(imageId)).forEach(id -> ancestry.add(id.asText()));
        }
        if (ancestry.isEmpty()) {
            ancestry.add(imageId);
        }

        String tagPath = dockerRepo + "/" + tag;
        ObjectNode manifest = DockerUtils.objectMapper.createObjectNode();
        manifest.put("schemaVersion", 1);
        manifest.put("name", dockerRepo);
        manifest.put("tag", tag);
        ArrayNode fsLayers = manifest.putArray("fsLayers");
        ArrayNode history = manifest.putArray("history");
        String architecture = null;
        for (String id : ancestry) {
            String imageJson;
            try (InputStream in = fromRepo.read(DockerUtils.imageJsonPath(id))) {
                imageJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (architecture == null) {
                architecture = DockerUtils.objectMapper.readTree(imageJson).path("architecture").asText(null);
            }
            String digest = "sha256:" + sha256Hex(DockerUtils.imageBinaryPath(id));
            String blobPath = tagPath + "/" + digest.replace(":", "__");
            if (!toRepo.exists(blobPath)) {
                try (InputStream in = fromRepo.read(DockerUtils.imageBinaryPath(id))) {
                    toRepo.write(blobPath, in);
                }
            }
            fsLayers.addObject().put("blobSum", digest);
            history.addObject().put("v1Compatibility", imageJson);
        }
        manifest.put("architecture", architecture != null ? architecture : "amd64");

        String manifestPath = tagPath + "/manifest.json";
        byte[] manifestBytes = DockerUtils.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest);
        toRepo.write(manifestPath, new ByteArrayInputStream(manifestBytes));
        toRepo.setAttributes(manifestPath, "docker.repoName", dockerRepo);
        toRepo.setAttributes(manifestPath, "docker.manifest", tag);
        toRepo.setAttributes(manifestPath, "docker.manifest.type", ManifestType.Schema1.toString());
        log.debug("Migrated docker tag '{}:{}' to '{}'", dockerRepo, tag, toRepo.getId());
    }

    private String sha256Hex(String path) throws IOException {
        try (DigestInputStream in = new DigestInputStream(fromRepo.read(path), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonNode readJson(String path) throws IOException {
        try (InputStream in = fromRepo.read(path)) {
            return DockerUtils.objectMapper.readTree(in);
        }
    }
}
