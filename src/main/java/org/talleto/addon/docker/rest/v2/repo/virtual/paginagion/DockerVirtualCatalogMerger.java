/*
 * Merges the Docker catalog, the list of image repository names, across the members of a virtual
 * repository.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.paginagion;

import com.jfrog.ph.acl.virtual.resolution.PackageRepo;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import org.talleto.addon.docker.rest.v2.DockerV2RemoteRepoHandler;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.response.CatalogResponse;

public class DockerVirtualCatalogMerger extends AbstractDockerVirtualMerger<String> {

    public DockerVirtualCatalogMerger(String repoKey, int maxEntries, String lastEntry) {
        super(repoKey, maxEntries, lastEntry);
    }

    @Override
    protected Response getResponseFromRemote(PackageRepo remoteRepo) {
        // Each member is asked for its catalog with 0 and null as paging arguments rather than
        // this merger's maxEntries and lastEntry. The same holds for local members below.
        return new DockerV2RemoteRepoHandler(remoteRepo.getKey(), null)
                .catalog(0, null, false);
    }

    @Override
    protected Response getResponseFromLocal(PackageRepo localRepo) {
        return new DockerV2LocalRepoHandler(DockerUtil.createDockerRepoContext(localRepo.getKey()), null)
                .catalog(0, null, false);
    }

    @Override
    protected void appendResults(DockerPaginationElementsHolder<String> elementsHolder, Response response) {
        CatalogResponse catalogResponse = parseResponse(response, CatalogResponse.class);
        if (catalogResponse != null) {
            elementsHolder.getElements().addAll(catalogResponse.repositories);
        }
        // A Link header on any member's response marks the merged result as having more elements.
        // This method only ever sets that flag, and it reads the header even when the status was
        // not OK and no names were added.
        MultivaluedMap<String, Object> headers = response.getMetadata();
        if (headers != null && headers.get("Link") != null) {
            elementsHolder.hasMoreElements(true);
        }
    }

}
