/*
 * Describes one catalog-indexing job for a single repository, queued as a WorkItem. Both equals
 * and hashCode use getUniqueKey, so two items for the same repo compare equal and a queue can
 * merge them. The form of that key depends on whether incremental catalog indexing was supported
 * when the item was built.
 */
package org.talleto.addon.docker.indexer;

import jakarta.annotation.Nonnull;

import lombok.Getter;

import org.talleto.addon.docker.event.DockerQueueDetails;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueCursorUtils;
import org.talleto.workqueue.WorkItem;

public class CatalogIndexWorkItem extends WorkItem {

    @Getter
    private final String repoKey;

    /**
     * Read once in the constructor, so a later change to the setting does not alter the key of an
     * item that already exists.
     */
    private final boolean isIncrementalIndexingEnabled;

    @Getter
    private final boolean forceCalculation;

    /**
     * Defaults forceCalculation to true.
     */
    public CatalogIndexWorkItem(String repoKey) {
        this(repoKey, true);
    }

    public CatalogIndexWorkItem(String repoKey, boolean forceCalculation) {
        this.repoKey = repoKey;
        this.forceCalculation = forceCalculation;
        isIncrementalIndexingEnabled = DockerUtil.isSupportCatalogIncrementalIndex();
    }

    @Nonnull
    public String getUniqueKey() {
        // With incremental indexing, the key is the repo's catalog incremental-index cursor name;
        // without it, the key is the bare repo key.
        if (isIncrementalIndexingEnabled) {
            return QueueCursorUtils.getCursorName(repoKey, QueueCursorType.INCREMENTAL_INDEX,
                    DockerQueueDetails.DockerQueueType.CATALOG.getDisplayName());
        }
        return repoKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof CatalogIndexWorkItem) {
            CatalogIndexWorkItem that = (CatalogIndexWorkItem) o;
            //noinspection SimplifiableIfStatement
            if (getRepoKey() != null) {
                return getUniqueKey().equals(that.getUniqueKey());
            }
            // Items with a null repo key equal only each other, which matches the hashCode of 0
            // below.
            return that.getRepoKey() == null;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal items always hash alike.
        return getRepoKey() != null ? getUniqueKey().hashCode() : 0;
    }

}
