/*
 * Merges the tag list of one Docker image repository across the members of a virtual repository.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.paginagion;

import com.jfrog.ph.acl.virtual.resolution.PackageRepo;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import org.talleto.addon.docker.rest.v2.DockerV2RemoteRepoHandler;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;

public class DockerVirtualTagsMerger extends AbstractDockerVirtualMerger<String> {

    /**
     * Name of the image repository whose tags are listed; repoKey, by contrast, names the virtual
     * repository.
     */
    private String dockerRepo;

    public DockerVirtualTagsMerger(String repoKey, String dockerRepo, int maxEntries, String lastEntry) {
        super(repoKey, maxEntries, lastEntry);
        this.dockerRepo = dockerRepo;
    }

    @Override
    protected Response getResponseFromRemote(PackageRepo remoteRepo) {
        // Remote members receive the caller's lastEntry as the paging marker, while
        // getResponseFromLocal passes null, so local members are listed from their start.
        return new DockerV2RemoteRepoHandler(remoteRepo.getKey(), null)
                .getTags(dockerRepo, 0, lastEntry, false);
    }

    @Override
    protected Response getResponseFromLocal(PackageRepo localRepo) {
        return new DockerV2LocalRepoHandler(DockerUtil.createDockerRepoContext(localRepo.getKey()), null)
                .getTags(dockerRepo, 0, null, false);
    }

    @Override
    protected void appendResults(DockerPaginationElementsHolder<String> elementsHolder, Response response) {
        TagsResponse tagsResponse = parseResponse(response, TagsResponse.class);
        if (tagsResponse != null) {
            // Tags are appended in member order, after whatever earlier members contributed.
            elementsHolder.getElements().addAll(tagsResponse.tags);
        }
        // As in the catalog merger, a Link header on any member's response sets hasMoreElements.
        // It is read even when the status was not OK.
        MultivaluedMap<String, Object> headers = response.getMetadata();
        if (headers != null && headers.get("Link") != null) {
            elementsHolder.hasMoreElements(true);
        }
    }

}
