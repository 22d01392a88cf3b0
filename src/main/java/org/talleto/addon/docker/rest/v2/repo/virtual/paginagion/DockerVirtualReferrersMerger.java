/*
 * Merges referrers, the manifests listed for a given image and reference, across a virtual
 * repository's members, passing the artifact type argument to each member.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.paginagion;

import com.jfrog.ph.acl.virtual.resolution.PackageRepo;

import jakarta.ws.rs.core.Response;

import org.talleto.addon.docker.rest.v2.DockerV2RemoteRepoHandler;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;

public class DockerVirtualReferrersMerger extends AbstractDockerVirtualMerger<ManifestListJson.ManifestJson> {

    private final String image;
    private final String reference;
    private final String artifactType;

    public DockerVirtualReferrersMerger(String repoKey, String image, String reference, String artifactType) {
        // Referrers are not paged here, so maxEntries is -1 and lastEntry is null.
        super(repoKey, -1, null);
        this.reference = reference;
        this.artifactType = artifactType;
        this.image = image;
    }

    @Override
    protected Response getResponseFromRemote(PackageRepo remoteRepo) {
        // Every member, local or remote, receives the same image, reference and artifact type, so
        // the results differ only by which member holds them.
        return new DockerV2RemoteRepoHandler(remoteRepo.getKey(), null)
                .getReferrers(image, reference, artifactType);
    }

    @Override
    protected Response getResponseFromLocal(PackageRepo localRepo) {
        return new DockerV2LocalRepoHandler(DockerUtil.createDockerRepoContext(localRepo.getKey()), null)
                .getReferrers(image, reference, artifactType);
    }

    @Override
    protected void appendResults(DockerPaginationElementsHolder<ManifestListJson.ManifestJson> elementsHolder, Response response) {
        ManifestListJson result = parseResponse(response, ManifestListJson.class);
        // A member with a non-OK status, no manifest list, or an empty one adds nothing. Unlike
        // the catalog and tags mergers, no Link header is inspected, so this merger never sets
        // hasMoreElements.
        if (result != null && result.getManifests() != null && !result.getManifests().isEmpty()) {
            elementsHolder.getElements().addAll(result.getManifests());

        }
    }

}
