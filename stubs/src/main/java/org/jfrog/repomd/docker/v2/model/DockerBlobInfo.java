// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.model;

import java.util.Locale;

/**
 * One layer (or the config) of an image as the manifest and image config describe it.
 */
public class DockerBlobInfo {
    public String id;
    public String digest;
    /** In bytes. */
    public long size;
    public String created;
    /** The command that created the layer, as recorded. */
    public String command;
    /** The command without the shell prefix, e.g. "ADD file:... in /". */
    public String commandText;
    public String shortId;

    /**
     * Foreign (non-distributable) layers are not pushed to or served by registries; clients fetch
     * them from the URLs in the manifest.
     */
    public static boolean isForeignLayer(String mediaType) {
        if (mediaType == null) {
            return false;
        }
        String type = mediaType.toLowerCase(Locale.ROOT);
        return type.equals("application/vnd.docker.image.rootfs.foreign.diff.tar.gzip")
                || type.startsWith("application/vnd.oci.image.layer.nondistributable.");
    }
}
