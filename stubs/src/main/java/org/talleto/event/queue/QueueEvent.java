// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

import java.util.Set;

import lombok.Value;

import org.talleto.event.EventType;

/**
 * One event-log entry delivered to a queue. The path is the full path: repository key, then the
 * path inside the repository (e.g. {@code docker-local/img/1.0/manifest.json}).
 */
@Value
public class QueueEvent {
    String path;
    EventType type;
    Set<String> hints;

    public String getRepoKey() {
        int slash = path.indexOf('/');
        return slash < 0 ? path : path.substring(0, slash);
    }

    /**
     * The path inside the repository.
     */
    public String getArtifactPath() {
        int slash = path.indexOf('/');
        return slash < 0 ? "" : path.substring(slash + 1);
    }
}
