/*
 * Builds the tag list for one Docker image name in a virtual repository. It asks each Docker-type
 * member for its tags, local repositories first and then remote ones, and adds every usable answer
 * to a single TagsResponse. Each member is queried through a handler created for that call.
 * Members of other types are skipped, and members that fail or return nothing add no tags.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual;

import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.rest.v2.DockerV2RemoteRepoHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DockerTagsMerger {
    private static final Logger log = LoggerFactory.getLogger(DockerTagsMerger.class);

    /**
     * Returns null, not an empty response, when the virtual key is unknown. The given HTTP headers
     * are handed to every member handler.
     */
    public static TagsResponse merge(String repoKey, String dockerRepo, HttpHeaders httpHeaders) {
        InternalRepositoryService repoService =
                ContextHelper.get().beanForType(InternalRepositoryService.class);
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.warn("Unable to find the virtual repository '{}'", repoKey);
            return null;
        }

        TagsResponse tagsResponse = new TagsResponse(dockerRepo);

        // Query all the local repos and add to collection
        Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        for (LocalRepo localRepo : resolvedLocalRepos) {
            if (!localRepo.getDescriptor().getType().equals(RepoType.Docker)) {
                continue;
            }

            // A local handler needs a Docker service built for the member rather than just its
            // key.
            DockerV2RepoHandler handler = new DockerV2LocalRepoHandler(createDockerRepoContext(localRepo.getKey()),
                    httpHeaders);
            mergeResults(dockerRepo, tagsResponse, handler);
        }

        // Query all the remote repos and add to collection
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            if (!remoteRepo.getDescriptor().getType().equals(RepoType.Docker)) {
                continue;
            }

            DockerV2RepoHandler handler = new DockerV2RemoteRepoHandler(remoteRepo.getKey(), httpHeaders);
            mergeResults(dockerRepo, tagsResponse, handler);
        }

        return tagsResponse;
    }

    /**
     * Asks one member for the tags of dockerRepo. They are added to the shared response only when
     * the answer is a 200 carrying a TagsResponse entity; any other answer is ignored without
     * logging.
     */
    private static void mergeResults(String dockerRepo, TagsResponse tagsResponse, DockerV2RepoHandler handler) {
        Response response = handler.getTags(dockerRepo);
        if (responseNotEmpty(response)) {
            Object entity = response.getEntity();
            if (entity instanceof TagsResponse) {
                TagsResponse memberTagsResponse = (TagsResponse) entity;
                tagsResponse.tags.addAll(memberTagsResponse.tags);
            }
        }
    }

    /**
     * Wraps a work context built from a path made of the key alone in a Docker service for that
     * key.
     */
    private static DockerArtifactoryService createDockerRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        DockerPackageWorkContext context = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(context, repoKey);
    }

    /**
     * A response counts only if it exists, has an entity and has status 200; for example, a 404
     * with an error entity returns false.
     */
    private static boolean responseNotEmpty(Response response) {
        if ((response == null) || (response.getEntity() == null) ||
                (response.getStatus() != Response.Status.OK.getStatusCode())) {
            return false;
        }
        return true;
    }
}
