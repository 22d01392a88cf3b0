// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.bintray.docker;

import org.talleto.fs.FileInfo;

/**
 * The json and layer files of one V1 image.
 */
public class DockerBintrayImageInfo {
    public FileInfo json;
    public FileInfo layer;

    public DockerBintrayImageInfo(FileInfo json, FileInfo layer) {
        this.json = json;
        this.layer = layer;
    }
}
