// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.repomd.DirectoryItem;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;

/**
 * Removes the blobs of a tag folder that its manifest no longer references, e.g. after the tag
 * was pushed again with other layers.
 */
@Slf4j
public class DockerTagBlobsCleaner {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Tags changed within this many milliseconds are left for a later run. Stored files carry no
    // modification time in this library's view, so every tag counts as settled.
    private final long ignorePeriod;
    @Getter
    private int numOfDeletedUnreferencedBlobs;
    private boolean ignoredTags;

    public DockerTagBlobsCleaner(long ignorePeriod) {
        this.ignorePeriod = ignorePeriod;
    }

    /**
     * Deletes the "sha256__" files beside the manifest that the manifest does not name; files
     * with an excluded extension are kept.
     */
    public void removeUnreferencedBlobs(Repo<DockerWorkContext> repo, String manifestPath, String dockerImage,
            String tag) {
        Set<String> referenced = referencedBlobFiles(repo, manifestPath);
        if (referenced == null) {
            log.debug("Manifest '{}' of {}:{} cannot be read; nothing is cleaned", manifestPath, dockerImage, tag);
            return;
        }
        List<String> excluded = repo.getWorkContext().getDockerOrphanLayersCleanupExcludeExtensionList();
        String tagFolder = manifestPath.substring(0, manifestPath.lastIndexOf('/'));
        Iterable<DirectoryItem> children = repo.children(tagFolder);
        if (children == null) {
            return;
        }
        for (DirectoryItem child : children) {
            String name = child.getPath().substring(child.getPath().lastIndexOf('/') + 1);
            boolean isBlob = name.startsWith("sha256__");
            boolean isExcluded = excluded.stream().anyMatch(name::endsWith);
            if (isBlob && !isExcluded && !referenced.contains(name) && repo.delete(child.getPath())) {
                log.debug("Deleted unreferenced blob '{}' of {}:{}", child.getPath(), dockerImage, tag);
                numOfDeletedUnreferencedBlobs++;
            }
        }
    }

    /** True when no tag was skipped for being changed too recently. */
    public boolean isNoIgnoredTagsLeft() {
        return !ignoredTags;
    }

    // The "sha256__<hex>" file names of the config and layers; null when the manifest is unreadable.
    private Set<String> referencedBlobFiles(Repo<DockerWorkContext> repo, String manifestPath) {
        if (!repo.exists(manifestPath)) {
            return null;
        }
        try (InputStream in = repo.read(manifestPath)) {
            JsonNode root = MAPPER.readTree(in);
            Set<String> files = new HashSet<>();
            addFile(files, root.path("config").path("digest"));
            root.path("layers").forEach(layer -> addFile(files, layer.path("digest")));
            root.path("fsLayers").forEach(layer -> addFile(files, layer.path("blobSum")));
            return files;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void addFile(Set<String> files, JsonNode digest) {
        if (digest.isTextual()) {
            files.add(digest.asText().replace(":", "__"));
        }
    }
}
