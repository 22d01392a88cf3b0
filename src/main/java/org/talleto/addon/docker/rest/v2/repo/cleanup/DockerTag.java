/*
 * Identifies a Docker tag by repository key, image path and tag name, each required to be
 * non-blank. It also records whether the tag's file is a manifest list and the docker manifest
 * property value. fromRepoPath parses a path of the form image/tag/file, and fromAqlItem builds on
 * fromRepoPath for an AQL row. Equality and hashing use only repository, image and tag.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup;

import jakarta.annotation.Nonnull;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerTag {
    private static final Logger log = LoggerFactory.getLogger(DockerTag.class);

    @Getter
    private final String repoKey;
    @Getter
    private final String dockerImage;
    @Getter
    private final String tag;
    @Getter
    private final boolean isManifestList;
    @Getter
    private final String dockerManifestPropValue; //Docker manifest property value - differs from the tag for retention tags

    /**
     * The blank checks run in order, so the first blank argument names the exception. The property
     * value is not checked and may be null.
     */
    public DockerTag(@Nonnull String repoKey, @Nonnull String dockerImage, @Nonnull String tag, boolean isManifestList, String dockerManifestPropValue) {
        this.repoKey = requireNotBlank(repoKey, "repoKey");
        this.dockerImage = requireNotBlank(dockerImage, "dockerImage");
        this.tag = requireNotBlank(tag, "tag");
        this.isManifestList = isManifestList;
        this.dockerManifestPropValue = dockerManifestPropValue;
    }

    public DockerTag(@Nonnull String repoKey, @Nonnull String dockerImage, @Nonnull String tag) {
        // Setting the property value to the tag itself makes isRetentionTag false.
        this(repoKey, dockerImage, tag, false, tag);
    }

    public String getQualifiedDockerRepository() {
        return repoKey + ":" + dockerImage;
    }

    public RepoPath toRepoPath() {
        return RepoPathFactory.create(repoKey, dockerImage + "/" + tag);
    }

    /**
     * Example: repo "r" with path "img/ns/1.0/manifest.json" gives tag "1.0" and image "img/ns". A
     * path missing either parent level throws.
     */
    public static DockerTag fromRepoPath(RepoPath repoPath) {
        RepoPath parent = repoPath.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("Path '" + repoPath + "' is not a valid Docker tag path");
        }
        String tag = parent.getName();
        parent = parent.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("Path '" + repoPath + "' is not a valid Docker tag path");
        }
        String dockerRepo = parent.getPath();
        if (StringUtils.isBlank(dockerRepo)) {
            // A blank image is only logged here, but the constructor below then rejects it with
            // IllegalArgumentException.
            log.warn("Docker tag path parent '{}' is empty", repoPath);
        }
        return new DockerTag(repoPath.getRepoKey(), dockerRepo, tag);
    }

    public static DockerTag fromAqlItem(AqlItem aqlItem) {
        // The row's folder path and file name are joined and parsed like any tag path. The file
        // name then decides isManifestList.
        RepoPath repoPath = RepoPathFactory.create(aqlItem.getRepo(), String.join("/", aqlItem.getPath(), aqlItem.getName()));
        DockerTag dockerTag = fromRepoPath(repoPath);
        boolean isManifestList = "list.manifest.json".equals(repoPath.getName());
        String dockerManifestPropVal = dockerTag.getTag();
        // Use the property value when the item carries a non-blank one
        if (aqlItem instanceof AqlProperty aqlProperty && StringUtils.isNotBlank(aqlProperty.getValue())) {
            dockerManifestPropVal = aqlProperty.getValue();
        }
        return new DockerTag(repoPath.getRepoKey(), dockerTag.getDockerImage(), dockerTag.getTag(), isManifestList, dockerManifestPropVal);
    }

    @Override
    public String toString() {
        return repoKey + ":" + dockerImage + ":" + tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DockerTag that = (DockerTag) o;

        if (!repoKey.equals(that.repoKey)) {
            return false;
        }
        if (!dockerImage.equals(that.dockerImage)) {
            return false;
        }
        return tag.equals(that.tag);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, combined with the usual multiplier 31.
        int result = repoKey.hashCode();
        result = 31 * result + dockerImage.hashCode();
        result = 31 * result + tag.hashCode();
        return result;
    }

    private static String requireNotBlank(String value, String argName) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(argName + " is required");
        }
        return value;
    }

    public boolean isRetentionTag() {
        // Also true when the property value is null, because tag is never null.
        return !tag.equals(dockerManifestPropValue);
    }
}
