// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.AsyncDeleteWorkItem;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.DistributionRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.model.RepoConfig;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.repo.virtual.VirtualRepo;

/**
 * The server-internal repository service: repository objects and storage writes. Lookups by key return null
 * when there is no such repository (of that kind).
 */
public interface InternalRepositoryService extends RepositoryService {

    LocalRepo<?, ?> localFederatedOrCachedRepositoryByKey(String repoKey);

    LocalRepo<?, ?> localOrFederatedRepositoryByKey(String repoKey);

    /** The local, federated or cache repository of the path. */
    LocalRepo<?, ?> getLocalRepository(RepoPath repoPath);

    RemoteRepo remoteRepositoryByKey(String repoKey);

    VirtualRepo virtualRepositoryByKey(String repoKey);

    DistributionRepo distributionRepoByKey(String repoKey);

    RepoConfig getRepositoryConfigByKey(String repoKey);

    RepoDescriptor repoDescriptorByKey(String repoKey);

    VirtualRepoConfig getVirtualRepoConfigByKey(String repoKey);

    Set<RepoConfig> getRepoConfigsByKeys(Set<String> repoKeys);

    /** The key of the repository a virtual repository deploys to, or null. */
    String getDefaultDeploymentRepoKey(String virtualRepoKey);

    /** Whether the folder holds, directly, a file with either of the two names. */
    boolean isFolderContainsArtifacts(RepoPath folder, String fileName, String otherFileName);

    /** Stores the stream as the file at the path (replacing it), as the system. */
    void saveFileInternal(RepoPath repoPath, InputStream stream) throws IOException, RepoRejectException;

    void saveFileInternal(RepoPath repoPath, InputStream stream, long length) throws IOException, RepoRejectException;

    BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMavenMetadata, boolean pruneEmptyFolders);

    void delete(Set<RepoPath> repoPaths);

    void deletePathAsync(AsyncDeleteWorkItem workItem);

    /**
     * The content of a resource a remote repository resolved; a remote resource is downloaded and stored in
     * the cache first.
     */
    ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, RemoteRepo remoteRepo,
            RepoResource resource) throws IOException, RepoRejectException;

    /** Makes the cached file at the path fresh again (no longer expired), if it exists. */
    void unexpireIfExists(LocalRepo<?, ?> localCacheRepo, String path);
}
