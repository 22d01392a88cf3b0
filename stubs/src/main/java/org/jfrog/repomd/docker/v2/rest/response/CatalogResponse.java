// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.response;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Body of the catalog API: {"repositories":[..]}.
 */
public class CatalogResponse {
    public Collection<String> repositories = new ArrayList<>();
}
