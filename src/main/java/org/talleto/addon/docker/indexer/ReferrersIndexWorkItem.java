/*
 * Describes one referrers-indexing job for a Docker image path, and carries the package work
 * context and a force flag. Equality and hash code come from getUniqueKey, which is built only
 * from the repo key. So any two items for images in the same repository compare equal, whatever
 * the image, and a queue treats them as one job.
 */
package org.talleto.addon.docker.indexer;

import jakarta.annotation.Nonnull;

import lombok.Getter;

import org.talleto.addon.docker.event.DockerQueueDetails;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueCursorUtils;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.workqueue.WorkItem;

public class ReferrersIndexWorkItem extends WorkItem {

    @Getter
    private final RepoPath dockerImageRepoPath;
    @Getter
    DockerPackageWorkContext dockerPackageWorkContext;
    @Getter
    private final boolean forceCalculation;

    public ReferrersIndexWorkItem(String repoKey, String dockerImage,
                                  DockerPackageWorkContext dockerPackageWorkContext, boolean forceCalculation) {
        // The repo key and image are joined into one RepoPath, but getUniqueKey later reads only
        // its repo key.
        this.dockerImageRepoPath = RepoPathFactory.create(repoKey, dockerImage);
        this.dockerPackageWorkContext = dockerPackageWorkContext;
        this.forceCalculation = forceCalculation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ReferrersIndexWorkItem) {
            ReferrersIndexWorkItem that = (ReferrersIndexWorkItem) o;
            //noinspection SimplifiableIfStatement
            if (getDockerImageRepoPath() != null) {
                return getUniqueKey().equals(that.getUniqueKey());
            }
            // Items with a null path equal only each other, which matches the hashCode of 0 below.
            return that.getDockerImageRepoPath() == null;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return getDockerImageRepoPath() != null ? getUniqueKey().hashCode() : 0;
    }

    @Nonnull
    public String getUniqueKey() {
        // Example: items for repo "r" with images "a" and "b" both yield the referrers
        // incremental-index cursor name for "r", so they share one key.
        return QueueCursorUtils.getCursorName(dockerImageRepoPath.getRepoKey(), QueueCursorType.INCREMENTAL_INDEX,
                DockerQueueDetails.DockerQueueType.REFERRERS.getDisplayName());
    }
}
