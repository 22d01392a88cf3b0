// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.helpers;

import java.util.ArrayList;

import org.jfrog.repomd.docker.v2.rest.response.CatalogResponse;

/**
 * Paging of a catalog that is already built.
 */
public final class DockerCatalogHelper {

    private DockerCatalogHelper() {
    }

    /**
     * Sorts the repositories, drops those up to lastEntry and keeps at most maxEntries (all when
     * maxEntries is not positive).
     */
    public static void sliceCatalog(CatalogResponse catalog, int maxEntries, String lastEntry) {
        DockerPaginationElementsHolder<String> holder = new DockerPaginationElementsHolder<>();
        holder.addElements(catalog.repositories);
        DockerCatalogTagsSlicer.sliceCatalog(holder, maxEntries, lastEntry, false);
        catalog.repositories = new ArrayList<>(holder.getElements());
    }
}
