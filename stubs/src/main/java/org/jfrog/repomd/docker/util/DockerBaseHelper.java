// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;

/**
 * V1 repository upkeep (see {@link DockerUtils} for the layout).
 */
@Slf4j
public class DockerBaseHelper {

    /**
     * Rewrites the image index of a V1 repository, "repositories/repo/_index_images.json", as the
     * JSON list [{"id": ...}] of every image its tags stand on (each tag's image and its
     * ancestors), and marks it with the attribute docker.repoName.
     */
    public void syncIndexImages(Repo<DockerWorkContext> repo, String dockerRepo) {
        Set<String> imageIds = new LinkedHashSet<>();
        for (String imageId : tagImageIds(repo, dockerRepo)) {
            imageIds.addAll(ancestry(repo, imageId));
        }
        ArrayNode index = DockerUtils.objectMapper.createArrayNode();
        imageIds.forEach(id -> index.addObject().put("id", id));
        String indexPath = DockerUtils.repoIndexImagesPath(dockerRepo);
        try {
            repo.write(indexPath, new ByteArrayInputStream(DockerUtils.objectMapper.writeValueAsBytes(index)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        repo.setAttributes(indexPath, "docker.repoName", dockerRepo);
        log.debug("Indexed {} images of docker repository '{}' in '{}'", imageIds.size(), dockerRepo, repo.getId());
    }

    /**
     * The image id of each tag of the V1 repository (from the tag's docker.tag.content attribute,
     * else from the tag.json content, a JSON string).
     */
    List<String> tagImageIds(Repo<DockerWorkContext> repo, String dockerRepo) {
        List<String> ids = new ArrayList<>();
        String repoFolder = "repositories/" + dockerRepo;
        Iterable<Artifact> tagFiles = repo.findArtifacts(repoFolder, "tag.json");
        if (tagFiles == null) {
            return ids;
        }
        for (Artifact tagFile : tagFiles) {
            String tagFolder = StringUtils.substringBeforeLast(tagFile.getPath(), "/");
            if (!repoFolder.equals(StringUtils.substringBeforeLast(tagFolder, "/"))) {
                continue;
            }
            String id = repo.getAttribute(tagFile.getPath(), "docker.tag.content");
            if (StringUtils.isBlank(id)) {
                id = readJson(repo, tagFile.getPath()).asText(null);
            }
            if (StringUtils.isNotBlank(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The image and its ancestors, the image first, from its ancestry file (just the image when
     * there is none).
     */
    List<String> ancestry(Repo<DockerWorkContext> repo, String imageId) {
        List<String> ids = new ArrayList<>();
        String ancestryPath = DockerUtils.imageAncestryPath(imageId);
        if (repo.exists(ancestryPath)) {
            readJson(repo, ancestryPath).forEach(id -> ids.add(id.asText()));
        }
        if (ids.isEmpty()) {
            ids.add(imageId);
        }
        return ids;
    }

    static JsonNode readJson(Repo<DockerWorkContext> repo, String path) {
        try (InputStream in = repo.read(path)) {
            return DockerUtils.objectMapper.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + path, e);
        }
    }
}
