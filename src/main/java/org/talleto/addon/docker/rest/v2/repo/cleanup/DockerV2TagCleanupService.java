package org.talleto.addon.docker.rest.v2.repo.cleanup;

import java.util.Collection;
import java.util.List;

import org.talleto.aql.result.rows.AqlItem;
import org.talleto.sapi.common.Lock;
import org.talleto.spring.ReloadableBean;

public interface DockerV2TagCleanupService extends ReloadableBean {

    void handleDockerTagDeployed(DockerTag tag);

    //Entry point for cleanup job
    void cleanup();

    /**
     * Deletes the Docker tag specified by the input
     */
    @Lock
    void deleteDockerTag(DockerTag tagToDelete);

    /**
     * Called when an existing tag's manifest is overridden and tag retention above one is
     * configured.
     */
    void handleDockerTagRetention(DockerTag tag);

    /**
     * Cleans up a single docker repo.
     *
     * @param doDelete If true then items will be deleted, otherwise nothing will be deleted.
     * @return List of deleted AQL items.
     */
    List<AqlItem> cleanupDockerRepo(Collection<DockerTag> allTags, int numOfVersionsToKeep, boolean doDelete);
}
