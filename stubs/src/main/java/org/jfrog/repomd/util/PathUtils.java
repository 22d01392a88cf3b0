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
        return org.jfrog.client.util.PathUtils.addTrailingSlash(path);
    }

    public static String getLastPathElement(String path) {
        return org.jfrog.client.util.PathUtils.getLastPathElement(path);
    }

    public static String getFileName(String path) {
        return getLastPathElement(path);
    }

    public static String getParent(String path) {
        return org.jfrog.client.util.PathUtils.getParent(path);
    }

    public static String getAncesstor(String path, int generations) {
        return org.jfrog.client.util.PathUtils.getAncesstor(path, generations);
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
