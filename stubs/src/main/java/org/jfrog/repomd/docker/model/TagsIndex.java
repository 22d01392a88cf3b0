// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.model;

import java.util.TreeSet;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The cached tags list of one image, sorted.
 */
@Data
@NoArgsConstructor
public class TagsIndex {
    private TreeSet<String> tags = new TreeSet<>();
}
