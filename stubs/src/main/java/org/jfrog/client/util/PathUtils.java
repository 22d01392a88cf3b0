// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.client.util;

/**
 * Helpers for "/"-separated paths.
 */
public final class PathUtils {

    private PathUtils() {
    }

    public static String addTrailingSlash(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    public static String trimSlashes(String path) {
        if (path == null) {
            return "";
        }
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    /**
     * The last element of the path, ignoring a trailing slash.
     */
    public static String getLastPathElement(String path) {
        String trimmed = trimSlashes(path);
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public static String getFileName(String path) {
        return getLastPathElement(path);
    }

    /**
     * The path without its last element ("" for a single element).
     */
    public static String getParent(String path) {
        String trimmed = path == null ? "" : path;
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "" : trimmed.substring(0, slash);
    }

    /**
     * The path with its last {@code generations} elements dropped.
     */
    public static String getAncesstor(String path, int generations) {
        String result = path;
        for (int i = 0; i < generations; i++) {
            result = getParent(result);
        }
        return result;
    }
}
