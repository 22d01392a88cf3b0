// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.v2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.DirectoryItem;

/**
 * Searches stored files; paths are relative to the repository root and names may hold '*'
 * wildcards.
 */
public interface ArtifactSearcher {

    /** Files under the path, at any depth, whose name matches. */
    Iterable<Artifact> findArtifacts(String repoKey, String path, String name);

    /** Files whose name matches, under the path and at most depth levels below it when depth is set. */
    Iterable<Artifact> findArtifacts(String repoKey, String name, Integer depth, String path);

    Iterable<Artifact> findArtifactsWithPropertiesAndPaging(String repoKey, Map<String, String> properties,
            String path, int offset, int limit);

    Iterable<Artifact> findArtifactsWithProperties(String repoKey, Map<String, String> properties, String path);

    Iterable<Artifact> findArtifactsWithNoMatchingPropertiesAndPaging(String repoKey, Set<String> propKeys,
            String path, int offset, int limit);

    Iterable<Artifact> findArtifactsWithNoMatchingProperties(String repoKey, Set<String> propKeys, String path);

    Iterable<DirectoryItem> findChildren(String repoKey, String path);

    Set<Artifact> findReadableChildrenFiles(String repoKey, String path);

    List<String> findChildFoldersNames(String repoKey, String searchPath);

    /** Paths of the files with this name whose path matches the pattern. */
    List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern);
}
