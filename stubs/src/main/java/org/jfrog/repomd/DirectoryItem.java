// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd;

import lombok.Value;

/**
 * A child of a folder; the path is relative to the repository root.
 */
@Value
public class DirectoryItem {
    String path;
}
