// Stand-in for the host's API: only the members the addon calls.
package org.talleto.mime;

/** File naming rules. */
public final class NamingUtils {

    private NamingUtils() {
    }

    /** A Docker/OCI manifest file: "manifest.json" or "list.manifest.json". */
    public static boolean isOciManifestFile(String fileName) {
        return "manifest.json".equals(fileName) || "list.manifest.json".equals(fileName);
    }
}
