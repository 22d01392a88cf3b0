/*
 * Gathers repository names from the Docker-type members of a virtual repository into one
 * CatalogResponse, local members first and then remote ones. The merged list is then trimmed by
 * the shared catalog helper using the caller's page size and last entry. Each member is queried
 * with those same paging values. Each loop stops once the running total reaches a fixed cap. A
 * missing virtual repository gives an empty catalog.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.catalog;

import java.util.Set;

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
import org.jfrog.repomd.docker.v2.helpers.DockerCatalogHelper;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.response.CatalogResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the aggregated catalog of all docker repositories behind the virtual
 */
public class DockerVirtualCatalog {
    private static final Logger log = LoggerFactory.getLogger(DockerVirtualCatalog.class);
    /**
     * The cap is checked only after a whole member's names are added, so the total can pass it.
     * For example, 80 names plus a member's 20 gives 100 before the loop stops.
     */
    private static final int MAX_ENTRIES = 90;

    private final String repoKey;
    private final int maxEntries;
    private final String lastEntry;
    private final InternalRepositoryService repoService;

    /**
     * The repository service is looked up once here, so a live application context must exist when
     * the catalog is constructed.
     */
    public DockerVirtualCatalog(String repoKey, int maxEntries, String lastEntry) {
        this.repoKey = repoKey;
        this.maxEntries = maxEntries;
        this.lastEntry = lastEntry;
        repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
    }

    public CatalogResponse getCatalog() {
        CatalogResponse virtualResponse = new CatalogResponse();
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.warn("Unable to find the virtual repository '{}'", repoKey);
            return virtualResponse;
        }

        collectFromLocalRepos(virtualResponse, virtualRepo);
        // This runs even when the local loop stopped at the cap, so remote members can add further
        // names; each loop checks the cap only for itself.
        collectFromRemoteRepos(virtualResponse, virtualRepo);

        // Slicing is applied to the merged list, so maxEntries and lastEntry page across all
        // members together.
        DockerCatalogHelper.sliceCatalog(virtualResponse, maxEntries, lastEntry);
        return virtualResponse;
    }

    private void collectFromLocalRepos(CatalogResponse virtualResponse, VirtualRepo virtualRepo) {
        // Query all the local repos on the virtual repository
        Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        for (LocalRepo localRepo : resolvedLocalRepos) {
            if (!localRepo.getDescriptor().getType().equals(RepoType.Docker)) {
                continue;
            }

            // The handler gets no HTTP headers here. Each member sees the caller's maxEntries and
            // lastEntry.
            Response response = new DockerV2LocalRepoHandler(createDockerRepoContext(localRepo.getKey()), null).catalog(maxEntries, lastEntry);
            if (appendResults(virtualResponse, response)) break;
        }
    }

    private void collectFromRemoteRepos(CatalogResponse virtualResponse, VirtualRepo virtualRepo) {
        // Query all the remote repos on the virtual repository
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            if (!remoteRepo.getDescriptor().getType().equals(RepoType.Docker)) {
                continue;
            }
            Response response = new DockerV2RemoteRepoHandler(remoteRepo.getKey(), null).catalog(maxEntries, lastEntry);

            if (appendResults(virtualResponse, response)) break;
        }
    }

    /**
     * Returns true when the calling loop should stop querying members. A member without a 200
     * response adds nothing and never stops the loop.
     */
    private boolean appendResults(CatalogResponse virtualResponse, Response response) {
        CatalogResponse memberResponse = catalogResponse(response);
        if (memberResponse != null) {
            virtualResponse.repositories.addAll(memberResponse.repositories);
            if (virtualResponse.repositories.size() >= MAX_ENTRIES) {
                return true;
            }
        }
        return false;
    }

    /**
     * A 200 response's entity is cast directly to CatalogResponse; a null or non-200 response
     * gives null.
     */
    public CatalogResponse catalogResponse(Response response) {
        if (response != null && response.getStatus() == Response.Status.OK.getStatusCode()) {
            return (CatalogResponse) response.getEntity();
        }
        return null;
    }

    /**
     * Builds a work context from a path made of the key alone and wraps it in a Docker service, as
     * the local handler requires.
     */
    private DockerArtifactoryService createDockerRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        DockerPackageWorkContext context = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(context, repoKey);
    }
}
