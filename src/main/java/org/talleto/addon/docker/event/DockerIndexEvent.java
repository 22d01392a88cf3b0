/*
 * Carries one manifest change, an add or a remove, into the Docker incremental indexing path. It
 * stores the repo key and manifest path as a single RepoPath, together with optional hints. Lombok
 * generates equality that includes the superclass fields.
 */
package org.talleto.addon.docker.event;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jfrog.repomd.IndexEvent;

/**
 * The event to trigger Docker tags and repositories list for incremental indexing
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DockerIndexEvent extends IndexEvent {
    private EventType type;
    private final RepoPath manifestRepoPath;
    private final Set<String> hints;

    public DockerIndexEvent(String repoKey, String manifestPath, EventType type) {
        // Events built through this constructor carry null hints, not an empty set.
        this(repoKey, manifestPath, null, type);
    }

    public DockerIndexEvent(String repoKey, String manifestPath, Set<String> hints, EventType type) {
        super(null);
        this.type = type;
        this.manifestRepoPath = RepoPathFactory.create(repoKey, manifestPath);
        this.hints = hints;
    }

    public String getRepoKey() {
        return manifestRepoPath.getRepoKey();
    }

    public enum EventType {
        ADD, REMOVE
    }
}
