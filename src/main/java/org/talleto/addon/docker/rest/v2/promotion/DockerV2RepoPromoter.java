package org.talleto.addon.docker.rest.v2.promotion;

import com.google.common.collect.SetMultimap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.talleto.addon.HaAddon;
import org.talleto.addon.docker.DockerV2Promotion;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.util.CollectionUtils;
import org.jfrog.client.util.PathUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.DirectoryItem;
import org.jfrog.repomd.docker.exception.DockerAuthorizationException;

/**
 * Promoter for repository promotion.
 */
public class DockerV2RepoPromoter extends DockerV2Promoter {

    /**
     * Keeps track of manifest parent paths during promotion so parent properties are set only once
     */
    private Set<String> manifestParentPaths = new HashSet<>();

    DockerV2RepoPromoter(DockerArtifactoryService fromRepo, DockerArtifactoryService toRepo,
            DockerV2Promotion promotion, HaAddon haAddon) {
        super(fromRepo, toRepo, promotion, haAddon);
    }

    /**
     * Iterate the tags folders in the target repo and check if a child element with the same name exist in the source.
     */
    @Override
    protected void deletePreviousFiles() {
        // Only tag folders that also exist in the source are removed; if either side has no
        // children nothing is deleted.
        Iterable<DirectoryItem> targetTags = toRepo.children(getTargetPath());
        Iterable<DirectoryItem> sourceTags = fromRepo.children(getSourcePath());

        if (targetTags != null && sourceTags != null) {
            for (DirectoryItem tag : targetTags) {
                if (assertBeforeDelete(tag, sourceTags)) {
                    toRepo.delete(tag.getPath());
                }
            }
        }
    }

    /**
     * Returns true only when the source holds a tag of the same name with a manifest.json or
     * list.manifest.json; throws if such a tag exists but the target cannot be deleted.
     */
    boolean assertBeforeDelete(DirectoryItem targetTag, Iterable<DirectoryItem> sourceTags) {
        String targetTagName = PathUtils.getFileName(targetTag.getPath());
        boolean tagExistsInSource = false;

        // The _uploads folder is never treated as a tag, so it is never deleted here.
        if (!"_uploads".equals(targetTagName)) {
            // check if there is an image with same tag in the source
            tagExistsInSource = StreamSupport.stream(sourceTags.spliterator(), false)
                    .anyMatch(sourceTag -> targetTagName.equals(PathUtils.getFileName(sourceTag.getPath())) &&
                            (fromRepo.exists(sourceTag.getPath() + "/manifest.json") ||
                                    fromRepo.exists(sourceTag.getPath() + "/list.manifest.json")));

            if (tagExistsInSource && !toRepo.canDelete(targetTag.getPath())) {
                throw new DockerAuthorizationException("No permission to override/delete '" + targetTag.getPath() +
                        "' from the target repository '" + toRepo.getId() + "'. Promotion aborted.");
            }
        }
        return tagExistsInSource;
    }

    /**
     * Repository promotion keeps each file at the same relative path in the target.
     */
    @Override
    protected String buildDestinationFilePath(Artifact artifact) {
        // keep the source path so the file path is not changed
        return artifact.getPath();
    }

    /**
     * Properties are copied unchanged; no retagging happens at repository level.
     */
    @Override
    protected void addProperty(SetMultimap<String, String> attributeMultiMap, Map.Entry<String, String> entry, String path) {
        attributeMultiMap.put(entry.getKey(), entry.getValue());
    }

    @Override
    protected String getTargetPath() {
        return promotion.getDockerRepository();
    }

    @Override
    protected String getSourcePath() {
        return promotion.getDockerRepository();
    }

    /**
     * Set any custom parent properties once to the promoted manifest
     */
    @Override
    protected void addPropertiesToParentPath(String destPath, String manifestParentPath) {
        // Each parent path is handled once per promoter instance, even when several manifests
        // share it.
        if (!manifestParentPaths.contains(manifestParentPath)) {
            // Promotion on repository level, copy all parent property to the promoted manifest
            if (!CollectionUtils.isNullOrEmpty(fromRepo.getAttributes(manifestParentPath, null))) {
                setAttributesInDestination(destPath, getAttributeMultiMap(manifestParentPath));
            }
            // Recorded even when the parent has no attributes, so it is not queried again.
            manifestParentPaths.add(manifestParentPath);
        }
    }

    @Override
    protected Iterable<Artifact> getManifests() {
        // The pattern matches both manifest.json and list.manifest.json.
        return fromRepo.findArtifacts(getSourcePath(), "*manifest.json");
    }
}
