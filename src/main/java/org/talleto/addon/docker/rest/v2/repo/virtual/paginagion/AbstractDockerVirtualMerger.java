/*
 * Collects listing elements for a virtual repository by querying its member repositories and
 * merging their answers into one holder. getResult resolves the virtual repository, keeps the
 * members that are not blacked out, and moves eligible remote caches into the local set. When
 * priority resolution is requested it queries prioritised members first. Only if that leaves the
 * holder empty does it query the remaining locals and then the remaining remotes. Subclasses
 * decide how a member is queried and how its response is merged, and parseResponse turns an OK
 * response into a typed entity.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.paginagion;

import com.jfrog.ph.acl.virtual.resolution.PackageRepo;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDockerVirtualMerger<T extends Comparable<T>> {
    private static final Logger log = LoggerFactory.getLogger(AbstractDockerVirtualMerger.class);

    protected final String repoKey;
    protected final int maxEntries;
    protected final String lastEntry;
    protected final InternalRepositoryService repoService;

    AbstractDockerVirtualMerger(String repoKey, int maxEntries, String lastEntry) {
        this.repoKey = repoKey;
        this.maxEntries = maxEntries;
        this.lastEntry = lastEntry;
        // Looked up from the application context at construction, so a context must be available
        // whenever a merger is built.
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
    }

    public DockerPaginationElementsHolder<T> getResult(boolean priorityResolution) {
        DockerPaginationElementsHolder<T> elementsHolder = new DockerPaginationElementsHolder<>();
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        // An unknown key yields an empty holder rather than an error.
        if (virtualRepo == null) {
            log.warn("Unable to find the virtual repository '{}'", repoKey);
            return elementsHolder;
        }

        // Mutable copies are needed because remote caches are added to the local set below and
        // prioritised repos are removed from both sets later.
        Set<LocalRepo> localRepos = new HashSet<>(virtualRepo.getResolvedLocalAndFederatedRepos().stream().filter(r -> !r.isBlackedOut()).collect(Collectors.toSet()));
        Set<RemoteRepo> remoteRepos = new HashSet<>(virtualRepo.getResolvedRemoteRepos().stream().filter(r -> !r.isBlackedOut()).collect(Collectors.toSet()));

        // Defer fetching from local remote repos cache of docker repos.
        // `removeIf` returns true if the element has been removed, false otherwise.
        // Here the remoteRepo's local cache is added to localRepos and the remoteRepo is removed from remoteRepos.
        boolean isHelmOci = virtualRepo.getRepoConfig().getPackageType().isHelmOci();
        // For Helm OCI virtual repos, remote members stay remote and are queried through the
        // remote handler.
        if (!isHelmOci) {
            remoteRepos.removeIf(remoteRepo -> {
                // A remote qualifies only when it stores artifacts locally, has a cache repo, and
                // DockerUtil judges its URL cacheable. For example, a qualifying remote R is
                // dropped from remoteRepos here, and its cache repo is then queried as a local
                // member.
                if (remoteRepo.isStoreArtifactsLocally() && remoteRepo.getLocalCacheRepo() != null &&
                        DockerUtil.isCacheableRepo(remoteRepo.getUrl())) {
                    localRepos.add(remoteRepo.getLocalCacheRepo());
                    return true;
                }
                return false;
            });
        }

        if (priorityResolution) {
            getResultsFromPrioritisedRepos(elementsHolder, virtualRepo, localRepos, remoteRepos);
        }

        // If the prioritised members returned anything, the rest are skipped entirely. If they
        // returned nothing, or priority resolution is off, every remaining member is queried,
        // locals before remotes.
        if (elementsHolder.getElements().isEmpty()) {
            collectFromLocalRepos(elementsHolder, localRepos);
            collectFromRemoteRepos(elementsHolder, remoteRepos);
        }

        return elementsHolder;
    }

    private void getResultsFromPrioritisedRepos(DockerPaginationElementsHolder<T> elementsHolder, VirtualRepo virtualRepo,
                                                Set<LocalRepo> allLocalRepos, Set<RemoteRepo> allRemoteRepos) {
        Set<LocalRepo> localPrioritisedRepos = new HashSet<>();
        Set<RemoteRepo> remotePrioritisedRepos = new HashSet<>();
        getRepositoriesByPriority(virtualRepo, localPrioritisedRepos, remotePrioritisedRepos);

        if (!localPrioritisedRepos.isEmpty()) {
            collectFromLocalRepos(elementsHolder, localPrioritisedRepos);
            // Removing the members already queried keeps the fallback pass from querying them a
            // second time.
            allLocalRepos.removeAll(localPrioritisedRepos);
        }

        if (!remotePrioritisedRepos.isEmpty()) {
            collectFromRemoteRepos(elementsHolder, remotePrioritisedRepos);
            allRemoteRepos.removeAll(remotePrioritisedRepos);
        }

    }

    private void collectFromLocalRepos(DockerPaginationElementsHolder<T> elementsHolder, Set<LocalRepo> localRepos) {
        for (LocalRepo localRepo : localRepos) {
            // Members outside the Docker package group are skipped. A WebApplicationException from
            // one member is logged at debug and the loop goes on, so a failing member only drops
            // its own results.
            if (localRepo.getRepoConfig().getPackageType().isDockerGroup()) {
                try {
                    Response response = getResponseFromLocal(localRepo);
                    appendResults(elementsHolder, response);
                } catch (WebApplicationException e) {
                    log.debug("Error occurred during collect from local repo '{}': {}\"", localRepo.getKey(), e.getMessage());
                }
            }
        }
    }

    private void collectFromRemoteRepos(DockerPaginationElementsHolder<T> elementsHolder, Set<RemoteRepo> remoteRepos) {
        for (RemoteRepo remoteRepo : remoteRepos) {
            if (remoteRepo.getRepoConfig().getPackageType().isDockerGroup()) {
                try {
                    Response response = getResponseFromRemote(remoteRepo);
                    appendResults(elementsHolder, response);
                } catch (WebApplicationException e) {
                    log.debug("Error occurred during collect from remote repo '{}': {}\"", remoteRepo.getKey(), e.getMessage());
                }
            }
        }
    }

    protected abstract Response getResponseFromRemote(PackageRepo repo);

    protected abstract Response getResponseFromLocal(PackageRepo repo);

    protected abstract void appendResults(DockerPaginationElementsHolder<T> elementsHolder, Response response);

    <V> V parseResponse(Response response, Class<V> type) {
        // A null response or any non-200 status yields null, so appendResults must treat null as
        // no data. The entity is cast rather than parsed, so it must already be of the requested
        // type.
        if (response != null && response.getStatus() == Response.Status.OK.getStatusCode()) {
            return type.cast(response.getEntity());
        }
        return null;
    }

    /**
     * Only members with priority resolution enabled that are not blacked out are added; the given
     * sets are filled in place, not replaced.
     */
    public static void getRepositoriesByPriority(VirtualRepo virtualRepo, Set<LocalRepo> prioritisedLocalRepos, Set<RemoteRepo> prioritisedRemoteRepos) {
        // Scans the resolved members without the cache swap done in getResult and keeps only
        // Docker-group members; isLocal decides which set receives each one.
        Stream.of(virtualRepo.getResolvedLocalAndFederatedRepos(), virtualRepo.getResolvedRemoteRepos())
                .flatMap(Collection::stream)
                .filter(repo -> repo.getRepoConfig().getPackageType().isDockerGroup())
                .forEach(r -> {
                    if (r.isPriorityResolution() && !r.isBlackedOut()) {
                        if (r.isLocal()) {
                            prioritisedLocalRepos.add((LocalRepo) r);
                        } else {
                            prioritisedRemoteRepos.add((RemoteRepo) r);
                        }
                    }
                });
    }

}
