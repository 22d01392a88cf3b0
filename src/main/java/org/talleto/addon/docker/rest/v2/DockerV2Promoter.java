/*
 * Copies or moves Docker image files between two repositories as described by a DockerPromotion.
 * promote() targets one tag folder when a tag is given, otherwise the whole image repository
 * folder. It checks write permission on the target and existence in the source first, then
 * transfers every artifact found under that folder. Each file's content is written first, then its
 * attributes grouped by key, and the source file is deleted unless the promotion asks for a copy.
 */
package org.talleto.addon.docker.rest.v2;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.util.CollectionUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.exception.DockerAuthorizationException;
import org.jfrog.repomd.docker.exception.DockerNotFoundException;
import org.jfrog.repomd.docker.model.DockerPromotion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerV2Promoter {

    private static final Logger log = LoggerFactory.getLogger(DockerV2Promoter.class);

    private final DockerArtifactoryService fromRepo;
    private final DockerArtifactoryService toRepo;
    private final DockerPromotion promotion;

    public DockerV2Promoter(DockerArtifactoryService fromRepo, DockerArtifactoryService toRepo, DockerPromotion promotion) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
        this.promotion = promotion;
    }

    public void promote() throws IOException {
        // A null, empty or whitespace-only tag falls through to promoting the whole repository.
        if (StringUtils.isNotBlank(promotion.tag)) {
            handleTag();
        } else {
            handleRepository();
        }
    }

    private void handleTag() throws IOException {
        String tagPath = promotion.dockerRepository + "/" + promotion.tag;
        // Permission is checked before existence, so a caller without write access gets an
        // authorization error even when the tag is missing.
        if (!toRepo.canWrite(tagPath)) {
            throw new DockerAuthorizationException("No permission to write into the target repository '"
                    + toRepo.getId() + "'");
        }
        // A tag is recognized by its manifest file; repository "lib/app" with tag "1.0" checks
        // "lib/app/1.0/manifest.json".
        if (!fromRepo.exists(tagPath + "/manifest.json")) {
            throw new DockerNotFoundException("Unable to find tag at '" + tagPath + "'");
        }
        log.info("Promoting docker tag '{}' of repository '{}' from '{}' to '{}'", promotion.tag, promotion.dockerRepository,
                fromRepo.getId(), toRepo.getId());
        promoteFiles(tagPath);
    }

    private void handleRepository() throws IOException {
        String repoPath = promotion.dockerRepository;
        if (!toRepo.canWrite(repoPath)) {
            throw new DockerAuthorizationException("No permission to write into the target repository '"
                    + toRepo.getId() + "'");
        }
        // Only the folder itself must exist here, with no manifest check.
        if (!fromRepo.exists(repoPath)) {
            throw new DockerNotFoundException("Unable to find '" + repoPath + "'");
        }
        log.info("Promoting docker repository '{}' from '{}' to '{}'", repoPath, fromRepo.getId(), toRepo.getId());
        promoteFiles(repoPath);
    }

    private void promoteFiles(String folderPath) throws IOException {
        Iterable<Artifact> artifacts = fromRepo.findArtifacts(folderPath, "*");
        // A null result promotes nothing and raises no error.
        if (artifacts == null) {
            return;
        }
        for (Artifact artifact : artifacts) {
            String path = artifact.getPath();
            // The stream is closed after each file even if write or delete throws; an exception
            // ends the loop, leaving earlier files already promoted.
            try (InputStream stream = fromRepo.read(path)) {
                log.info("Copying file '{}' to '{}'", path, toRepo.getId());
                toRepo.write(path, stream);

                // Copy the attributes, grouped by key
                Set<?> attributes = fromRepo.getAttributes(artifact.getPath(), null);
                if (!CollectionUtils.isNullOrEmpty(attributes)) {
                    // The multimap drops duplicate key/value pairs, and entries that are not
                    // Map.Entry are skipped.
                    SetMultimap<String, String> attrs = HashMultimap.create();
                    for (Object attribute : attributes) {
                        if (attribute instanceof Map.Entry) {
                            Map.Entry<String, String> entry = (Map.Entry<String, String>) attribute;
                            attrs.put(entry.getKey(), entry.getValue());
                        }
                    }
                    for (String key : attrs.keySet()) {
                        // One call per key carries all its values, so two "sha256" entries yield a
                        // single call with two values.
                        toRepo.setAttributes(path, key, attrs.get(key).toArray());
                    }
                }

                // Deletion comes only after content and attributes are written, so a failure
                // earlier leaves the source file in place.
                if (!promotion.copy) {
                    log.debug("Deleting file '{}' from '{}'", path, fromRepo.getId());
                    fromRepo.delete(path);
                }
            }
        }
    }

}
