// Stand-in for the host: a virtual repository, resolving its members (nested virtual ones included) in order.
package org.talleto.host.storage;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;

class HostVirtualRepo implements VirtualRepo {
    private final HostRepositoryService service;
    private final VirtualRepoConfig config;

    HostVirtualRepo(HostRepositoryService service, VirtualRepoConfig config) {
        this.service = service;
        this.config = config;
    }

    @Override
    public VirtualRepoConfig getRepoConfig() {
        return config;
    }

    @Override
    public RepoPath getRepoPath(String path) {
        return RepoPathFactory.create(config.getKey(), path);
    }

    @Override
    public boolean accepts(RepoPath repoPath) {
        return HostRepositoryService.accepts(config, repoPath.getPath());
    }

    /** The keys of the real member repositories, nested virtual repositories resolved, in order. */
    Set<String> resolvedKeys() {
        Set<String> keys = new LinkedHashSet<>();
        collect(this, keys, new LinkedHashSet<>());
        return keys;
    }

    private void collect(HostVirtualRepo virtual, Set<String> keys, Set<String> visited) {
        if (!visited.add(virtual.config.getKey())) {
            return;
        }
        for (String ref : virtual.config.getRepoTypeConfig().getRepositoryRefs()) {
            if (service.virtualRepositoryByKey(ref) instanceof HostVirtualRepo nested) {
                collect(nested, keys, visited);
            } else {
                keys.add(ref);
            }
        }
    }

    private Set<LocalRepo> locals(Set<RepoDetailsType> types) {
        Set<LocalRepo> repos = new LinkedHashSet<>();
        for (String key : resolvedKeys()) {
            LocalRepo<?, ?> repo = service.localOrFederatedRepositoryByKey(key);
            if (repo != null && types.contains(repo.getRepoConfig().getRepoType())) {
                repos.add(repo);
            }
        }
        return repos;
    }

    @Override
    public Set<LocalRepo> getResolvedLocalRepos() {
        return locals(Set.of(RepoDetailsType.LOCAL));
    }

    @Override
    public Set<LocalRepo> getResolvedLocalAndFederatedRepos() {
        return locals(Set.of(RepoDetailsType.LOCAL, RepoDetailsType.FEDERATED));
    }

    @Override
    public Set<RemoteRepo> getResolvedRemoteRepos() {
        Set<RemoteRepo> repos = new LinkedHashSet<>();
        resolvedKeys().stream().map(service::remoteRepositoryByKey).filter(Objects::nonNull).forEach(repos::add);
        return repos;
    }

    @Override
    public boolean isResolveDockerTagsByTimestamp() {
        return config.getRepoTypeConfig().isResolveDockerTagsByTimestamp();
    }
}
