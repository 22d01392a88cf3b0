// Stand-in for the host's API: only the members the addon calls.
package org.talleto.storage.db.search;

import java.util.Set;

import org.talleto.fs.FileInfo;

/**
 * Searches the stored files of a repository under a path.
 */
public interface NodeSearcher {

    /**
     * Manifest files under the path.
     *
     * @param exactPath            only manifests directly in the path's folder
     * @param includeManifest      include manifest.json files
     * @param includeManifestList  include list.manifest.json files
     */
    Set<FileInfo> findManifests(String repoKey, String path, boolean exactPath, boolean includeManifest,
                                boolean includeManifestList);

    /** Files under the path carrying the property with this value. */
    Set<FileInfo> findFilesByProperty(String repoKey, String path, String propertyName, String propertyValue);

    /** Files under the path with this file name. */
    Set<FileInfo> findFiles(String repoKey, String path, String fileName);

    /** Files under the path with this sha256 checksum. */
    Set<FileInfo> findFilesBySha256(String repoKey, String path, String sha256);
}
