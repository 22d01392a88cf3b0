// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.bintray.docker;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.fs.FileInfo;

/**
 * What a V1 tag push needs; images keep insertion order (parents first).
 */
public class DockerV1BintrayInfo {
    public FileInfo indexImages;
    public Map<String, DockerBintrayImageInfo> images = new LinkedHashMap<>();
    public String tagId;
    public String userAgent;
}
