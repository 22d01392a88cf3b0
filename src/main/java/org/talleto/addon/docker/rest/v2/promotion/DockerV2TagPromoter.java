/*
 * Promotes one tagged image: the constructor settles the target image name and tag, falling back
 * to the source values when the target ones are blank, and the overrides build every path from
 * them. deletePreviousFiles removes an existing target tag directory after assertBeforeDelete has
 * checked existence, a same-directory promotion and delete permission; the manifest-list subclass
 * reuses that check and the image name and tag getters. Manifests named manifest.json under
 * "image/tag" are copied into the target tag directory, and their docker.manifest and
 * docker.repoName properties are rewritten when a target tag or image is given.
 */
package org.talleto.addon.docker.rest.v2.promotion;

import com.google.common.collect.SetMultimap;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.HaAddon;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.docker.DockerV2Promotion;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.rest.exception.BadRequestException;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.exception.DockerAuthorizationException;
import org.jfrog.repomd.docker.util.DockerUtils;

/**
 * Promoter for image tag promotion.
 */
public class DockerV2TagPromoter extends DockerV2Promoter {

    private String imageName;
    private String imageTag;

    DockerV2TagPromoter(DockerArtifactoryService fromRepo, DockerArtifactoryService toRepo,
                        DockerV2Promotion promotion, HaAddon haAddon) {
        super(fromRepo, toRepo, promotion, haAddon);
        // Runs inside the constructor, so subclasses can rely on getImageName and getImageTag once
        // super() returns.
        setImageNameAndTag();
    }

    @Override
    protected void deletePreviousFiles() {
        String sourceManifestPath = DockerUtils.getBlobPath(promotion.getDockerRepository(), promotion.getTag(), "manifest.json");
        if (assertBeforeDelete(sourceManifestPath, getTargetPath())) {
            // The whole target tag directory is removed, not only its manifest.
            toRepo.delete(getTargetPath());
        }
    }

    // Returns true if both the source manifest and the target path exist and the target may be overridden
    protected boolean assertBeforeDelete(String sourceManifestPath, String targetPath) {
        boolean res = false;
        if (fromRepo.exists(sourceManifestPath) && toRepo.exists(targetPath)) {
            // Source "app/1.0/manifest.json" with target "app/1.0" in one repository would delete
            // its own source, so it is rejected.
            if (fromRepo.getId().equals(toRepo.getId()) && targetPath.equals(getManifestDir(sourceManifestPath))) {
                throw new BadRequestException(
                        "Tag promotion in the same repository is only supported with different images. " +
                                " Promotion aborted");
            }
            if (!toRepo.canDelete(targetPath)) {
                throw new DockerAuthorizationException("No permission to override/delete '"
                        + targetPath + "' from the target repository '" + toRepo.getId() + "'. Promotion aborted.");
            }
            res = true;
        }
        return res;
    }

    @Override
    protected String buildDestinationFilePath(Artifact artifact) {
        // Only the file name is kept, so every artifact lands directly in the target tag
        // directory; the artifact must be an ArtifactoryArtifact.
        return getTargetPath() + "/" + ((ArtifactoryArtifact) artifact).getFileInfo().getName();
    }

    /**
     * Rewrite properties that contain the old tag or docker repository.
     */
    @Override
    protected void addProperty(SetMultimap<String, String> attributeMultiMap, Map.Entry<String, String> entry, String path) {
        if (manifestRetagRequired(path)) {
            // With target tag "2.0", docker.manifest on a manifest file becomes "2.0" and
            // docker.repoName becomes the target image; other keys are copied unchanged.
            if (entry.getKey().equals("docker.manifest") && path.endsWith(getManifestFileName())) {
                attributeMultiMap.put(entry.getKey(), imageTag);
            } else if (entry.getKey().equals("docker.repoName")) {
                attributeMultiMap.put(entry.getKey(), imageName);
            } else {
                attributeMultiMap.put(entry.getKey(), entry.getValue());
            }
        } else {
            attributeMultiMap.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns true if the manifest docker'ish properties should be rewritten
     */
    private boolean manifestRetagRequired(String path) {
        // The suffix also matches list.manifest.json; a blank target tag and image means nothing
        // is renamed.
        return path.endsWith("manifest.json") &&
                (StringUtils.isNotBlank(promotion.getTargetTag()) || StringUtils.isNotBlank(promotion.getTargetDockerRepository()));
    }

    @Override
    protected String getTargetPath() {
        return imageName + "/" + imageTag;
    }

    @Override
    protected String getSourcePath() {
        return promotion.getDockerRepository() + "/" + promotion.getTag();
    }

    private void setImageNameAndTag() {
        // Blank covers null, empty and whitespace-only values.
        imageName = StringUtils.isNotBlank(promotion.getTargetDockerRepository()) ?
                promotion.getTargetDockerRepository() : promotion.getDockerRepository();
        imageTag = StringUtils.isNotBlank(promotion.getTargetTag()) ? promotion.getTargetTag() : promotion.getTag();
    }

    @Override
    protected void addPropertiesToParentPath(String destPath, String manifestParentPath) {
        // Since the tag promotion parent path is the current tag no need to do anything here
    }

    @Override
    protected Iterable<Artifact> getManifests() {
        // Searches the source "image/tag" directory for artifacts matching getManifestFileName().
        return fromRepo.findArtifacts(getSourcePath(), getManifestFileName());
    }

    protected String getManifestFileName() {
        return "manifest.json";
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageTag() {
        return imageTag;
    }
}
