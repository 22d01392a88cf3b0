/*
 * Groups what a Docker index queue needs: its kind, its work-queue name, its worker limit and
 * whether error support is on.
 */
package org.talleto.addon.docker.event;

import lombok.Getter;

public record DockerQueueDetails(DockerQueueDetails.DockerQueueType dockerQueueType, String workQueueName,
                                 int maxWorkQueueWorkers, boolean enableErrorSupport) {
    @Getter
    public enum DockerQueueType {
        /**
         * The display name becomes the queue name suffix and the queue variant in the registrar.
         */
        CATALOG("catalog"),
        TAGS_LIST("tags"),
        REFERRERS("referrers");

        private final String displayName;

        DockerQueueType(String displayName) {
            this.displayName = displayName;
        }
    }
}
