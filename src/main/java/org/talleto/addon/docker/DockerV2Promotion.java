package org.talleto.addon.docker;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A V2 copy, move or delete of a Docker tag or a whole Docker repository. equals/hashCode cover the
 * request (not the outcome), so the hashCode serves as the promotion lock key.
 */
@Data
@NoArgsConstructor
public class DockerV2Promotion {

    public enum EventType {
        COPY, MOVE, DELETE
    }

    private String targetRepo;
    private String dockerRepository;
    private String tag;
    private String targetDockerRepository;
    private String targetTag;
    private EventType action;
    // Set when a move could not delete all source files
    @EqualsAndHashCode.Exclude
    private boolean partialSuccess;

    public boolean isCopy() {
        return action == EventType.COPY;
    }

    public boolean isDelete() {
        return action == EventType.DELETE;
    }
}
