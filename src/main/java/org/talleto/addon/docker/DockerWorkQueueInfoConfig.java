/*
 * Declares the three Docker work-queue descriptors as Spring beans: catalog index, tags-list index
 * and referrers index. Each descriptor takes its worker count from a configuration constant and a
 * name from the constants below. Each also gets a conflict-guard lambda that asks the HA addon for
 * a guard per work key.
 */
package org.talleto.addon.docker;

import jakarta.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DockerWorkQueueInfoConfig {

    /**
     * The names double as the work-queue names that queue details refer to, so changing one
     * changes which queue is looked up.
     */
    public static final String DOCKER_CATALOG_INDEX_WQ_NAME = "Docker Catalog Index";
    public static final String DOCKER_TAGS_LIST_INDEX_WQ_NAME = "Docker Tags List Index";
    public static final String DOCKER_REFERRERS_INDEX_WQ_NAME = "Docker Referrers Index";

    @Bean
    public WorkQueueInfo dockerCatalogIndexWorkQueueInfo(@Nonnull AddonsManager addonsManager) {
        // The worker count is read once, when the bean is created. The HA addon is looked up again
        // on every call to the guard function.
        return new WorkQueueInfo(ConstantValues.dockerCatalogIndexWorkers.getInt(), DOCKER_CATALOG_INDEX_WQ_NAME,
                (key, info) -> addonsManager.addonByType(HaAddon.class).getConflictsGuard(key));
    }

    @Bean
    public WorkQueueInfo dockerTagsListIndexWorkQueueInfo(@Nonnull AddonsManager addonsManager) {
        return new WorkQueueInfo(ConstantValues.dockerTagsListIndexWorkers.getInt(), DOCKER_TAGS_LIST_INDEX_WQ_NAME,
                (key, info) -> addonsManager.addonByType(HaAddon.class).getConflictsGuard(key));
    }

    @Bean
    public WorkQueueInfo dockerReferrersIndexWorkQueueInfo(@Nonnull AddonsManager addonsManager) {
        return new WorkQueueInfo(ConstantValues.ociReferrersIndexWorkers.getInt(), DOCKER_REFERRERS_INDEX_WQ_NAME,
                (key, info) -> addonsManager.addonByType(HaAddon.class).getConflictsGuard(key));
    }
}
