/*
 * Mutable holder of the inputs a Docker V2 push works from: the repository path of the manifest
 * file, the manifest type, and a map from image digest to the repository path holding that image.
 */
package org.talleto.addon.docker.bintray;

import java.util.Map;

import org.talleto.repo.RepoPath;
import org.jfrog.repomd.docker.manifest.ManifestType;

public class DockerV2BintrayInfo {
    private RepoPath manifestFile;
    /**
     * Stored as passed by the constructor and setter, not copied, so later changes the caller
     * makes to the map show here.
     */
    private Map<String, RepoPath> imageDigestToPath;
    private ManifestType manifestType;

    public DockerV2BintrayInfo(RepoPath manifestFile, Map<String, RepoPath> imageDigestToPath, ManifestType manifestType) {

        this.manifestFile = manifestFile;
        this.imageDigestToPath = imageDigestToPath;
        this.manifestType = manifestType;
    }


    public ManifestType getManifestType() {
        return manifestType;
    }

    public Map<String, RepoPath> getImageDigestToPath() {
        return imageDigestToPath;
    }

    public RepoPath getManifestFile() {
        return manifestFile;
    }

    public void setManifestFile(RepoPath manifestFile) {
        this.manifestFile = manifestFile;
    }

    public void setImageDigestToPath(Map<String, RepoPath> imageDigestToPath) {
        this.imageDigestToPath = imageDigestToPath;
    }

    public void setManifestType(ManifestType manifestType) {
        this.manifestType = manifestType;
    }
}
