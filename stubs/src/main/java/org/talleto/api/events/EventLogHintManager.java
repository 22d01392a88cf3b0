// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talleto.event.EventHintType;
import org.talleto.repo.RepoPath;

/**
 * Hints for the next event logged for a path: the host takes them when it logs that event.
 */
public final class EventLogHintManager {
    private static final Map<RepoPath, Map<EventHintType, String>> HINTS = new ConcurrentHashMap<>();

    private EventLogHintManager() {
    }

    public static void put(EventHintType type, RepoPath repoPath, String value) {
        HINTS.computeIfAbsent(repoPath, p -> new ConcurrentHashMap<>()).put(type, value);
    }

    // Removes and returns the hints put for the path (empty when none).
    public static Map<EventHintType, String> take(RepoPath repoPath) {
        Map<EventHintType, String> hints = HINTS.remove(repoPath);
        return hints == null ? Map.of() : hints;
    }
}
