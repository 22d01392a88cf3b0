// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.util;

import java.util.Arrays;

/**
 * Helpers for "/"-separated repository paths.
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

    /**
     * The last element of the path, ignoring a trailing slash.
     */
    public static String getLastPathElement(String path) {
        String[] elements = getPathElements(path);
        return elements.length == 0 ? "" : elements[elements.length - 1];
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

    /**
     * The non-empty elements of the path.
     */
    public static String[] getPathElements(String path) {
        if (path == null) {
            return new String[0];
        }
        return Arrays.stream(path.split("/")).filter(e -> !e.isEmpty()).toArray(String[]::new);
    }

    public static String trimWhitespace(String s) {
        return s == null ? null : s.strip();
    }

    /**
     * A path ending with "/", or the empty (root) path, names a folder.
     */
    public static boolean isFolderPath(String path) {
        return path == null || path.isEmpty() || path.endsWith("/");
    }
}
