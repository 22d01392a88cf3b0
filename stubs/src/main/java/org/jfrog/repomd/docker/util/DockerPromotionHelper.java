// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.exception.DockerAuthorizationException;
import org.jfrog.repomd.docker.exception.DockerNotFoundException;
import org.jfrog.repomd.docker.model.DockerPromotion;

/**
 * Copies or moves a V1 repository, or one of its tags, with the images it stands on, to another
 * repository (see {@link DockerUtils} for the layout). A move deletes the source tags; the source
 * images stay, as other tags may stand on them.
 */
@Slf4j
public class DockerPromotionHelper {
    private final Repo<DockerWorkContext> fromRepo;
    private final Repo<DockerWorkContext> toRepo;
    private final DockerPromotion promotion;

    public DockerPromotionHelper(Repo<DockerWorkContext> fromRepo, Repo<DockerWorkContext> toRepo,
            DockerPromotion promotion) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
        this.promotion = promotion;
    }

    public void promote() throws IOException {
        String dockerRepo = promotion.dockerRepository;
        String folder = "repositories/" + dockerRepo
                + (StringUtils.isNotBlank(promotion.tag) ? "/" + promotion.tag : "");
        if (!toRepo.canWrite(folder)) {
            throw new DockerAuthorizationException("No permission to write into the target repository '"
                    + toRepo.getId() + "'");
        }
        if (!fromRepo.exists(folder)) {
            throw new DockerNotFoundException("Unable to find '" + folder + "' in '" + fromRepo.getId() + "'");
        }
        DockerBaseHelper baseHelper = new DockerBaseHelper();
        Set<String> imageIds = new LinkedHashSet<>();
        for (String imageId : baseHelper.tagImageIds(fromRepo, dockerRepo)) {
            List<String> ancestry = baseHelper.ancestry(fromRepo, imageId);
            if (StringUtils.isBlank(promotion.tag) || isImageOfPromotedTag(imageId)) {
                imageIds.addAll(ancestry);
            }
        }
        log.info("{} docker '{}' from '{}' to '{}'", promotion.copy ? "Copying" : "Moving", folder,
                fromRepo.getId(), toRepo.getId());
        for (String imageId : imageIds) {
            copyFiles(DockerUtils.imagePath(imageId), false);
        }
        copyFiles(folder, !promotion.copy);
        baseHelper.syncIndexImages(toRepo, dockerRepo);
        if (!promotion.copy) {
            baseHelper.syncIndexImages(fromRepo, dockerRepo);
        }
    }

    private boolean isImageOfPromotedTag(String imageId) {
        String tagPath = DockerUtils.tagJsonPath(promotion.dockerRepository, promotion.tag);
        String id = fromRepo.getAttribute(tagPath, "docker.tag.content");
        if (StringUtils.isBlank(id) && fromRepo.exists(tagPath)) {
            id = DockerBaseHelper.readJson(fromRepo, tagPath).asText(null);
        }
        return imageId.equals(id);
    }

    private void copyFiles(String folder, boolean deleteSource) throws IOException {
        Iterable<Artifact> files = fromRepo.findArtifacts(folder, "*");
        if (files == null) {
            return;
        }
        for (Artifact file : files) {
            String path = file.getPath();
            try (InputStream in = fromRepo.read(path)) {
                toRepo.write(path, in);
            }
            // all values of a key are set together
            Map<String, List<Object>> attributes = new LinkedHashMap<>();
            Set<?> entries = fromRepo.getAttributes(path, null);
            if (entries != null) {
                for (Object attribute : entries) {
                    if (attribute instanceof Map.Entry<?, ?> entry) {
                        attributes.computeIfAbsent(String.valueOf(entry.getKey()), k -> new ArrayList<>())
                                .add(entry.getValue());
                    }
                }
            }
            attributes.forEach((key, values) -> toRepo.setAttributes(path, key, values.toArray()));
            if (deleteSource) {
                fromRepo.delete(path);
            }
        }
    }
}
