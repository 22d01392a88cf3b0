/*
 * Describes one tags-list indexing job for a Docker image path, with the package work context and
 * a force flag. Its identity, used by equals and hashCode, comes from getUniqueKey. The form of
 * that key depends on whether incremental tags-list indexing was supported when the item was
 * built: the key is per repository when it was, and per image path when it was not.
 */
package org.talleto.addon.docker.indexer;

import jakarta.annotation.Nonnull;

import lombok.Getter;

import org.talleto.addon.docker.event.DockerQueueDetails;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueCursorUtils;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.workqueue.WorkItem;

public class TagsListIndexWorkItem extends WorkItem {

    @Getter
    private final RepoPath dockerImageRepoPath;
    @Getter
    DockerPackageWorkContext dockerPackageWorkContext;


    /**
     * Captured once at construction, so an item's key stays fixed even if the setting changes
     * later.
     */
    private final boolean isIncrementalIndexingEnabled;

    @Getter
    private final boolean forceCalculation;

    public TagsListIndexWorkItem(String repoKey, String dockerImage,
                                 DockerPackageWorkContext dockerPackageWorkContext, boolean forceCalculation) {
        this.dockerImageRepoPath = RepoPathFactory.create(repoKey, dockerImage);
        this.dockerPackageWorkContext = dockerPackageWorkContext;
        this.forceCalculation = forceCalculation;
        isIncrementalIndexingEnabled = DockerUtil.isSupportTagsListIncrementalIndex();
    }


    @Nonnull
    public String getUniqueKey() {
        // In incremental mode every image in the repo maps to the same tags-list cursor name, so
        // items for repo "r" with images "a" and "b" compare equal.
        if (isIncrementalIndexingEnabled) {
            return QueueCursorUtils.getCursorName(dockerImageRepoPath.getRepoKey(), QueueCursorType.INCREMENTAL_INDEX,
                    DockerQueueDetails.DockerQueueType.TAGS_LIST.getDisplayName());
        }
        // In non-incremental mode the key is the full image path, so "r" with "a" and "r" with "b"
        // stay distinct.
        return dockerImageRepoPath.toPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof TagsListIndexWorkItem) {
            TagsListIndexWorkItem that = (TagsListIndexWorkItem) o;
            //noinspection SimplifiableIfStatement
            if (getDockerImageRepoPath() != null) {
                return this.getUniqueKey().equals(that.getUniqueKey());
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
}
