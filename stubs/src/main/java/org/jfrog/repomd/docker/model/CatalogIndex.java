// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.model;

import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The catalog index file of a repository: the paths of its manifests, sorted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CatalogIndex {
    private TreeSet<String> manifests = new TreeSet<>();
}
