// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event;

import java.util.Set;

/**
 * Hints attached to an event. A hint is stored as the constant's name, optionally followed by
 * {@code '='} and a value (e.g. {@code PackageIndexExtraInfo={"subject":"..."}}).
 */
public enum EventHintType {
    RemoveRepo, CopyMoveArtifact, PackageIndexExtraInfo;

    private static final char VALUE_SEPARATOR = '=';

    public static boolean contains(Set<String> hints, EventHintType type) {
        return find(hints, type) != null;
    }

    /**
     * The value of the first hint of this type, or null if there is none (or it has no value).
     */
    public static String getValue(Set<String> hints, EventHintType type) {
        String hint = find(hints, type);
        if (hint == null || hint.length() == type.name().length()) {
            return null;
        }
        return hint.substring(type.name().length() + 1);
    }

    private static String find(Set<String> hints, EventHintType type) {
        if (hints == null) {
            return null;
        }
        for (String hint : hints) {
            if (hint != null && hint.startsWith(type.name()) && (hint.length() == type.name().length()
                    || hint.charAt(type.name().length()) == VALUE_SEPARATOR)) {
                return hint;
            }
        }
        return null;
    }
}
