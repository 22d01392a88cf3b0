// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.common.repomd;

import lombok.Getter;
import lombok.ToString;

import org.jfrog.repomd.Artifact;
import org.talleto.fs.FileInfo;

/**
 * A stored file, as the package libraries see it.
 */
@Getter
@ToString
public class ArtifactoryArtifact implements Artifact {

    private final FileInfo fileInfo;

    public ArtifactoryArtifact(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    @Override
    public String getRepoId() {
        return fileInfo.getRepoKey();
    }

    @Override
    public String getPath() {
        return fileInfo.getRelPath();
    }

    @Override
    public String getName() {
        return fileInfo.getName();
    }

    @Override
    public String getSha1() {
        return fileInfo.getSha1();
    }

    @Override
    public String getSha256() {
        return fileInfo.getSha2();
    }

    // Two artifacts are equal when they name the same stored file.
    @Override
    public boolean equals(Object o) {
        return o instanceof ArtifactoryArtifact other && toRepoPath().equals(other.toRepoPath());
    }

    @Override
    public int hashCode() {
        return toRepoPath().hashCode();
    }
}
