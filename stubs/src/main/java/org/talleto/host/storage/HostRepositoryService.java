// Stand-in for the host: the in-memory repository service (repository configs and objects, and the stored items).
package org.talleto.host.storage;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.AsyncDeleteWorkItem;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.host.HostSettings;
import org.talleto.md.Properties;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.model.LocalConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoBaseConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.DistributionRepo;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.HttpRepoFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.cache.expirable.CacheExpirable;
import org.talleto.repo.cache.expirable.CacheExpiryChecker;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResolvedResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.util.PathMatcher;

/**
 * Local repositories and remote caches ("<remote key>-cache") each have a store of items by path; a remote
 * repository's key reads and writes its cache's store. Storage events go to every {@link StorageInterceptorAdapter}
 * bean after the change (outside the storage lock, so interceptors may use the storage again).
 */
@Slf4j
@Component
public class HostRepositoryService implements InternalRepositoryService {
    static final String CACHE_SUFFIX = "-cache";

    @Autowired
    private HostSettings settings;
    @Autowired
    private ApplicationContext context;
    @Autowired
    @Lazy
    private HostRemoteFetcher remoteFetcher;

    // Every repository config by key, cache configs included.
    private final Map<String, RepoConfig> configs = new LinkedHashMap<>();
    // Local and cache repositories by key; each has a store.
    private final Map<String, HostLocalRepo<?, ?>> localRepos = new LinkedHashMap<>();
    private final Map<String, HttpRepoDescriptor> remoteDescriptors = new LinkedHashMap<>();
    // Built on first use by the package type's HttpRepoFactory bean (the addon, for Docker).
    private final Map<String, HttpRepo> remoteRepos = new ConcurrentHashMap<>();
    private final Map<String, HostVirtualRepo> virtualRepos = new LinkedHashMap<>();
    private final Map<String, ConcurrentNavigableMap<String, StoredNode>> store = new LinkedHashMap<>();
    private final Object lock = new Object();

    @PostConstruct
    void init() {
        for (RepoConfig config : settings.getRepositories()) {
            String key = config.getKey();
            configs.put(key, config);
            if (config instanceof LocalConfig local) {
                localRepos.put(key, new HostLocalRepo<>(this, local, describe(new LocalRepoDescriptor(), local)));
            } else if (config instanceof RemoteRepoConfig remote) {
                remoteDescriptors.put(key, describe(new HttpRepoDescriptor(), remote));
                LocalCacheRepoConfig cache = new LocalCacheRepoConfig();
                cache.setKey(key + CACHE_SUFFIX);
                cache.setPackageType(remote.getPackageType());
                cache.setBaseConfig(remote.getBaseConfig());
                cache.setPackageTypeConfig(remote.getPackageTypeConfig());
                cache.setRepoType(RepoDetailsType.REMOTE);
                cache.setRemoteRepoConfig(remote);
                configs.put(cache.getKey(), cache);
                localRepos.put(cache.getKey(),
                        new HostLocalCacheRepo(this, cache, describe(new LocalCacheRepoDescriptor(), cache)));
            } else if (config instanceof VirtualRepoConfig virtual) {
                virtualRepos.put(key, new HostVirtualRepo(this, virtual));
            }
        }
        localRepos.keySet().forEach(key -> store.put(key, new ConcurrentSkipListMap<>()));
        log.info("Repositories: local/cache {}, remote {}, virtual {}", localRepos.keySet(), remoteDescriptors.keySet(),
                virtualRepos.keySet());
    }

    private static <D extends RepoBaseDescriptor> D describe(D descriptor, RealRepoConfig config) {
        descriptor.setKey(config.getKey());
        descriptor.setType(config.getPackageType());
        if (descriptor instanceof LocalRepoDescriptor local && config.getPackageTypeConfig() != null) {
            local.setDockerApiVersion(config.getPackageTypeConfig().getDockerApiVersion().name());
        }
        return descriptor;
    }

    @PreDestroy
    void destroy() {
        remoteRepos.values().forEach(HttpRepo::destroy);
    }

    // ------------------------------------------------------------------ configs and repository objects

    @Override
    public RepoConfig getRepoConfigByKey(String repoKey) {
        return repoKey == null ? null : configs.get(repoKey);
    }

    @Override
    public RepoConfig repoConfigByKey(String repoKey) {
        return getRepoConfigByKey(repoKey);
    }

    @Override
    public RepoConfig getRepositoryConfigByKey(String repoKey) {
        return getRepoConfigByKey(repoKey);
    }

    @Override
    public LocalConfig localOrFederatedRepoConfigByKey(String repoKey) {
        return getRepoConfigByKey(repoKey) instanceof LocalConfig local && !(local instanceof LocalCacheRepoConfig)
                ? local : null;
    }

    @Override
    public LocalConfig localFederatedOrCachedRepoConfigByKey(String repoKey) {
        return getRepoConfigByKey(repoKey) instanceof LocalConfig local ? local : null;
    }

    @Override
    public LocalConfig federatedRepoConfigByKey(String repoKey) {
        LocalConfig local = localOrFederatedRepoConfigByKey(repoKey);
        return local != null && local.getRepoType() == RepoDetailsType.FEDERATED ? local : null;
    }

    @Override
    public RemoteRepoConfig remoteRepoConfigByKey(String repoKey) {
        return getRepoConfigByKey(repoKey) instanceof RemoteRepoConfig remote ? remote : null;
    }

    @Override
    public VirtualRepoConfig getVirtualRepoConfigByKey(String repoKey) {
        return getRepoConfigByKey(repoKey) instanceof VirtualRepoConfig virtual ? virtual : null;
    }

    @Override
    public List<LocalConfig> getLocalFederatedAndCachedRepoConfigs() {
        return localRepos.values().stream().<LocalConfig>map(HostLocalRepo::getRepoConfig).toList();
    }

    @Override
    public Set<RepoConfig> getRepoConfigsByKeys(Set<String> repoKeys) {
        Set<RepoConfig> result = new LinkedHashSet<>();
        repoKeys.stream().map(this::getRepoConfigByKey).filter(Objects::nonNull).forEach(result::add);
        return result;
    }

    @Override
    public LocalRepoDescriptor localRepoDescriptorByKey(String repoKey) {
        LocalRepo<?, ?> repo = localOrFederatedRepositoryByKey(repoKey);
        return repo == null ? null : repo.getDescriptor();
    }

    @Override
    public RepoDescriptor repoDescriptorByKey(String repoKey) {
        LocalRepo<?, ?> local = localFederatedOrCachedRepositoryByKey(repoKey);
        return local != null ? local.getDescriptor() : remoteDescriptors.get(repoKey);
    }

    @Override
    public LocalRepo<?, ?> localFederatedOrCachedRepositoryByKey(String repoKey) {
        return repoKey == null ? null : localRepos.get(repoKey);
    }

    @Override
    public LocalRepo<?, ?> localOrFederatedRepositoryByKey(String repoKey) {
        return localOrFederatedRepoConfigByKey(repoKey) == null ? null : localRepos.get(repoKey);
    }

    @Override
    public LocalRepo<?, ?> getLocalRepository(RepoPath repoPath) {
        return localRepos.get(storageKey(repoPath.getRepoKey()));
    }

    @Override
    public RemoteRepo remoteRepositoryByKey(String repoKey) {
        RemoteRepoConfig config = remoteRepoConfigByKey(repoKey);
        if (config == null) {
            return null;
        }
        HttpRepo repo = remoteRepos.get(repoKey);
        if (repo == null) {
            // Built outside the map so a factory may look up repositories meanwhile.
            HttpRepo built = buildRemote(config);
            repo = remoteRepos.putIfAbsent(repoKey, built);
            if (repo == null) {
                repo = built;
            } else {
                built.destroy();
            }
        }
        return repo;
    }

    private HttpRepo buildRemote(RemoteRepoConfig config) {
        HttpRepoDescriptor descriptor = remoteDescriptors.get(config.getKey());
        RepoType type = config.getPackageType();
        HttpRepoFactory factory = context.getBeansOfType(HttpRepoFactory.class).values().stream()
                .filter(f -> f.getRepoType() == type || type.isDockerGroup() && f.getRepoType().isDockerGroup())
                .min(Comparator.comparing(f -> f.getRepoType() == type ? 0 : 1))
                .orElse(null);
        HttpRepo repo = factory != null ? factory.build(config, descriptor, null)
                : new HttpRepo(descriptor, config, this, null, null, null, null, null, null);
        repo.init(false);
        return repo;
    }

    @Override
    public VirtualRepo virtualRepositoryByKey(String repoKey) {
        return repoKey == null ? null : virtualRepos.get(repoKey);
    }

    // No distribution repositories in this host.
    @Override
    public DistributionRepo distributionRepoByKey(String repoKey) {
        return null;
    }

    @Override
    public String getDefaultDeploymentRepoKey(String virtualRepoKey) {
        VirtualRepoConfig config = getVirtualRepoConfigByKey(virtualRepoKey);
        return config == null ? null : config.getRepoTypeConfig().getDefaultDeploymentRepoRef();
    }

    @Override
    public boolean isLocalFederatedOrCachedRepoPathAccepted(RepoPath repoPath) {
        HostLocalRepo<?, ?> repo = localRepos.get(repoPath.getRepoKey());
        return repo != null && repo.accepts(repoPath.getPath());
    }

    /** Whether the include/exclude patterns (comma separated, Ant style) let the path in. */
    static boolean accepts(RepoConfig config, String path) {
        RepoBaseConfig base = config.getBaseConfig();
        if (path.isEmpty() || base == null) {
            return true;
        }
        return (StringUtils.isBlank(base.getIncludesPattern()) || matchesAny(base.getIncludesPattern(), path))
                && !matchesAny(base.getExcludesPattern(), path);
    }

    private static boolean matchesAny(String patterns, String path) {
        if (StringUtils.isBlank(patterns)) {
            return false;
        }
        for (String pattern : patterns.split(",")) {
            String p = pattern.trim();
            // "**/" also matches no folder at all
            if (!p.isEmpty() && (PathMatcher.matches(p, path) || p.startsWith("**/")
                    && PathMatcher.matches(p.substring(3), path))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a cached path expires: some CacheExpirable, or a CacheExpiryChecker of the package type, says so. */
    boolean isExpirable(HostLocalCacheRepo cacheRepo, String path) {
        RepoType type = cacheRepo.getRepoConfig().getPackageType();
        return context.getBeansOfType(CacheExpirable.class).values().stream()
                .anyMatch(e -> e.isExpirable(cacheRepo, path))
                || expiryCheckers(type).anyMatch(c -> c.isExpirable(type, cacheRepo.getKey(), path));
    }

    /** Whether a cached path is made here, never fetched from the remote. */
    boolean isLocalGenerated(RemoteRepoConfig remote, String path) {
        RepoType type = remote.getPackageType();
        return expiryCheckers(type).anyMatch(c -> c.isLocalGenerated(type, remote.getKey(), path));
    }

    private Stream<CacheExpiryChecker> expiryCheckers(RepoType type) {
        return context.getBeansOfType(CacheExpiryChecker.class).values().stream()
                .filter(c -> Stream.of(c.getTypes()).anyMatch(type::equals));
    }

    // ------------------------------------------------------------------ stored items

    /** The key whose store holds a repository's items: a remote repository's items are in its cache. */
    String storageKey(String repoKey) {
        return configs.get(repoKey) instanceof RemoteRepoConfig ? repoKey + CACHE_SUFFIX : repoKey;
    }

    StoredNode node(RepoPath repoPath) {
        return nodeIn(storageKey(repoPath.getRepoKey()), repoPath.getPath());
    }

    StoredNode nodeIn(String storageKey, String path) {
        Map<String, StoredNode> nodes = store.get(storageKey);
        return nodes == null || path == null ? null : nodes.get(path);
    }

    /** Every stored item, repository by repository, in path order. */
    Stream<StoredNode> allNodes() {
        return store.values().stream().flatMap(nodes -> nodes.values().stream());
    }

    /** The items below the folder path ("" for the whole repository), at any depth. */
    Stream<StoredNode> under(String repoKey, String folderPath) {
        ConcurrentNavigableMap<String, StoredNode> nodes = store.get(storageKey(repoKey));
        String path = StringUtils.strip(StringUtils.defaultString(folderPath), "/");
        if (nodes == null) {
            return Stream.empty();
        }
        // '0' follows '/', so the range holds exactly the paths under "path/"
        return path.isEmpty() ? nodes.values().stream() : nodes.subMap(path + "/", path + "0").values().stream();
    }

    /** The items directly in the folder path. */
    Stream<StoredNode> children(String repoKey, String folderPath) {
        String path = StringUtils.strip(StringUtils.defaultString(folderPath), "/");
        return under(repoKey, path).filter(n -> n.parentPath().equals(path));
    }

    private StoredNode fileNode(RepoPath repoPath) {
        StoredNode node = node(repoPath);
        if (node == null) {
            throw new NotFoundException("Could not find item '" + repoPath + "'");
        }
        if (node.folder) {
            throw new FileExpectedException(repoPath);
        }
        return node;
    }

    /** The item as storage events hand it out. */
    VfsItem<?> item(StoredNode node) {
        return node.folder ? new VfsItem<>(node.info(), node.properties())
                : new HostVfsFile(node, node.properties(), false, false);
    }

    @Override
    public boolean exists(RepoPath repoPath) {
        String key = storageKey(repoPath.getRepoKey());
        return repoPath.getPath().isEmpty() ? store.containsKey(key) : nodeIn(key, repoPath.getPath()) != null;
    }

    @Override
    public FileInfo getFileInfo(RepoPath repoPath) {
        return fileNode(repoPath).fileInfo();
    }

    /** A copy of the item's properties; empty when there is no such item. */
    @Override
    public Properties getProperties(RepoPath repoPath) {
        StoredNode node = node(repoPath);
        return node == null ? new PropertiesImpl() : node.properties();
    }

    /** Replaces the item's properties; with events, afterPropertyCreate for each key whose values changed. */
    void setProperties(RepoPath repoPath, Properties properties, boolean fireEvents) {
        StoredNode node = node(repoPath);
        if (node == null) {
            log.debug("No item '{}' to set properties on", repoPath);
            return;
        }
        Properties old = node.properties();
        node.setProperties(properties);
        if (fireEvents) {
            Properties current = node.properties();
            VfsItem<?> item = item(node);
            new LinkedHashSet<>(current.entries().stream().map(Map.Entry::getKey).toList()).stream()
                    .filter(key -> !current.get(key).equals(old.get(key)))
                    .forEach(key -> fire(i -> i.afterPropertyCreate(item, new BasicStatusHolder(), key,
                            current.get(key).toArray(String[]::new))));
        }
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath) {
        return fileNode(repoPath).handle();
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, RemoteRepo remoteRepo,
            RepoResource resource) throws IOException {
        if (resource instanceof RemoteRepoResource) {
            HostRemoteFetcher.Fetched fetched = remoteFetcher.fetch(remoteRepo, context.getRequest());
            if (fetched.node() == null) {
                throw new IOException("Failed to download '" + resource.getRepoPath() + "': " + fetched.status()
                        + " " + fetched.message());
            }
            return fetched.node().handle();
        }
        if (resource instanceof ResolvedResource resolved) {
            return StoredNode.handle(resolved.getContent().getBytes(StandardCharsets.UTF_8));
        }
        RepoResource stored = resource instanceof ExpiredRepoResource expired ? expired.getWrappedResource() : resource;
        StoredNode node = node(stored.getRepoPath());
        if (node == null || node.folder) {
            throw new IOException("Could not find file '" + stored.getRepoPath() + "'");
        }
        return node.handle();
    }

    @Override
    public void unexpireIfExists(LocalRepo<?, ?> localCacheRepo, String path) {
        StoredNode node = nodeIn(localCacheRepo.getKey(), path);
        if (node != null) {
            node.updated = System.currentTimeMillis();
        }
    }

    @Override
    public boolean isFolderContainsArtifacts(RepoPath folder, String fileName, String otherFileName) {
        return Stream.of(fileName, otherFileName).map(name -> node(new RepoPathImpl(folder, name)))
                .anyMatch(n -> n != null && !n.folder);
    }

    @Override
    public void saveFileInternal(RepoPath repoPath, InputStream stream) throws IOException, RepoRejectException {
        store(repoPath, stream.readAllBytes(), null);
    }

    @Override
    public void saveFileInternal(RepoPath repoPath, InputStream stream, long length)
            throws IOException, RepoRejectException {
        saveFileInternal(repoPath, stream);
    }

    /** Stores the file (replacing one at the path, and its properties), creating missing parent folders. */
    StoredNode store(RepoPath repoPath, byte[] content, Properties properties) throws RepoRejectException {
        String key = storageKey(repoPath.getRepoKey());
        String path = repoPath.getPath();
        HostLocalRepo<?, ?> repo = writableRepo(key, path);
        List<Runnable> events = new ArrayList<>();
        StoredNode node;
        synchronized (lock) {
            ConcurrentNavigableMap<String, StoredNode> nodes = store.get(key);
            StoredNode old = nodes.get(path);
            if (old != null && old.folder) {
                throw new RepoRejectException("'" + repoPath + "' is a folder");
            }
            createParents(key, nodes, new RepoPathImpl(key, path).getParent().getPath(), events);
            node = new StoredNode(key, path, false, content, old == null ? 0 : old.created, properties);
            nodes.put(path, node);
            boolean changed = old == null || !old.sha1.equals(node.sha1);
            VfsItem<?> item = new HostVfsFile(node, node.properties(), old == null, changed);
            events.add(() -> fire(i -> i.afterCreate(item, new BasicStatusHolder(), new InterceptorCreateContext())));
        }
        log.debug("Stored '{}:{}' ({} bytes) in repository '{}'", key, path, content.length, repo.getKey());
        events.forEach(Runnable::run);
        return node;
    }

    private HostLocalRepo<?, ?> writableRepo(String key, String path) throws RepoRejectException {
        HostLocalRepo<?, ?> repo = localRepos.get(key);
        if (repo == null) {
            throw new RepoRejectException("No local or cache repository '" + key + "' to store in");
        }
        if (path.isEmpty()) {
            throw new RepoRejectException("A file path is required in '" + key + "'");
        }
        if (repo.isBlackedOut()) {
            throw new RepoRejectException("Repository '" + key + "' is blacked out");
        }
        if (!repo.accepts(path)) {
            throw new RepoRejectException("The path '" + path + "' is not accepted by repository '" + key + "'");
        }
        return repo;
    }

    /** Creates the missing folders of the path (under the lock), queueing their create events. */
    private void createParents(String key, Map<String, StoredNode> nodes, String folderPath, List<Runnable> events)
            throws RepoRejectException {
        if (folderPath.isEmpty()) {
            return;
        }
        StringBuilder current = new StringBuilder();
        for (String segment : folderPath.split("/")) {
            current.append(current.isEmpty() ? "" : "/").append(segment);
            StoredNode existing = nodes.get(current.toString());
            if (existing == null) {
                StoredNode folder = new StoredNode(key, current.toString(), true, null, 0, null);
                nodes.put(folder.path, folder);
                VfsItem<?> item = item(folder);
                events.add(() -> fire(i -> i.afterCreate(item, new BasicStatusHolder(), new InterceptorCreateContext())));
            } else if (!existing.folder) {
                throw new RepoRejectException("'" + key + ":" + current + "' is a file, not a folder");
            }
        }
    }

    void fire(Consumer<StorageInterceptorAdapter> event) {
        for (StorageInterceptorAdapter interceptor : context.getBeansOfType(StorageInterceptorAdapter.class).values()) {
            try {
                event.accept(interceptor);
            } catch (RuntimeException e) {
                log.warn("Storage interceptor {} failed: {}", interceptor.getClass().getSimpleName(), e.toString(), e);
            }
        }
    }

    // ------------------------------------------------------------------ delete

    @Override
    public BasicStatusHolder undeploy(RepoPath repoPath) {
        return undeploy(repoPath, false, false);
    }

    /** Deletes the item, a folder with everything under it ("" empties the repository). */
    @Override
    public BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMavenMetadata, boolean pruneEmptyFolders) {
        BasicStatusHolder status = new BasicStatusHolder();
        String key = storageKey(repoPath.getRepoKey());
        String path = repoPath.getPath();
        ConcurrentNavigableMap<String, StoredNode> nodes = store.get(key);
        if (nodes == null) {
            status.error("No local or cache repository '" + repoPath.getRepoKey() + "'", HttpStatus.SC_NOT_FOUND,
                    log);
            return status;
        }
        List<StoredNode> removed = new ArrayList<>();
        synchronized (lock) {
            StoredNode root = nodes.get(path);
            if (!path.isEmpty() && root == null) {
                status.error("Could not find '" + repoPath + "' to delete", HttpStatus.SC_NOT_FOUND, log);
                return status;
            }
            if (root != null) {
                removed.add(root);
            }
            if (root == null || root.folder) {
                removed.addAll(under(key, path).toList());
            }
            removed.forEach(n -> nodes.remove(n.path));
            String parent = path.isEmpty() ? "" : new RepoPathImpl(key, path).getParent().getPath();
            while (pruneEmptyFolders && !parent.isEmpty() && under(key, parent).findAny().isEmpty()) {
                removed.add(nodes.remove(parent));
                parent = new RepoPathImpl(key, parent).getParent().getPath();
            }
        }
        // Children before their folders.
        removed.sort(Comparator.comparing((StoredNode n) -> n.path).reversed());
        for (StoredNode node : removed) {
            VfsItem<?> item = item(node);
            fire(i -> i.afterDelete(item, status, new DeleteContext(node.repoPath())));
        }
        log.debug("Deleted {} item(s) at '{}:{}'", removed.size(), key, path);
        return status;
    }

    @Override
    public void delete(Set<RepoPath> repoPaths) {
        repoPaths.forEach(this::undeploy);
    }

    // No background queue here: the delete runs at once.
    @Override
    public void deletePathAsync(AsyncDeleteWorkItem workItem) {
        undeploy(workItem.getDeleteContext().getRepoPath());
    }

    // Removes what is stored under the path, so it is fetched (or generated) again.
    @Override
    public void zap(RepoPath repoPath) {
        if (exists(repoPath)) {
            undeploy(repoPath);
        }
    }

    // ------------------------------------------------------------------ copy and move

    @Override
    public MoveMultiStatusHolder copyToCache(RepoPath from, RepoPath to, boolean dryRun, boolean failFast,
            boolean overwrite, boolean atomic, Properties addProperties, boolean asSystem) {
        return copy(from, to, dryRun, failFast, overwrite, atomic, addProperties, asSystem);
    }

    /**
     * Copies the file or folder to exactly the target path (a folder merges into an existing one; a file copied
     * onto an existing folder goes into it). Copied files get the source's properties plus the given ones.
     */
    @Override
    public MoveMultiStatusHolder copy(RepoPath from, RepoPath to, boolean dryRun, boolean failFast, boolean overwrite,
            boolean atomic, Properties addProperties, boolean asSystem) {
        return transfer(from, to, dryRun, failFast, overwrite, addProperties, false);
    }

    /** Moves the file or folder to the target path as {@link #copy} copies it, removing it from the source. */
    public MoveMultiStatusHolder move(RepoPath from, RepoPath to) {
        return transfer(from, to, false, false, true, null, true);
    }

    private MoveMultiStatusHolder transfer(RepoPath from, RepoPath to, boolean dryRun, boolean failFast,
            boolean overwrite, Properties addProperties, boolean move) {
        MoveMultiStatusHolder status = new MoveMultiStatusHolder();
        String srcKey = storageKey(from.getRepoKey());
        String dstKey = storageKey(to.getRepoKey());
        ConcurrentNavigableMap<String, StoredNode> src = store.get(srcKey);
        ConcurrentNavigableMap<String, StoredNode> dst = store.get(dstKey);
        StoredNode root = src == null ? null : src.get(from.getPath());
        if (dst == null || root == null && !(src != null && from.getPath().isEmpty())) {
            status.error("Cannot copy '" + from + "' to '" + to + "': no such item or repository",
                    HttpStatus.SC_NOT_FOUND, log);
            return status;
        }
        String targetBase = to.getPath();
        if (root != null && !root.folder && dst.get(targetBase) != null && dst.get(targetBase).folder) {
            targetBase = StringUtils.isEmpty(targetBase) ? root.name() : targetBase + "/" + root.name();
        }
        if (srcKey.equals(dstKey) && from.getPath().equals(targetBase)) {
            return status;
        }
        List<StoredNode> sources = new ArrayList<>();
        if (root != null) {
            sources.add(root);
        }
        if (root == null || root.folder) {
            sources.addAll(under(srcKey, from.getPath()).toList());
        }
        Properties added = addProperties == null ? new PropertiesImpl() : addProperties;
        List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            for (StoredNode source : sources) {
                String relative = source == root ? "" : source.path.substring(from.getPath().isEmpty() ? 0
                        : from.getPath().length() + 1);
                String target = targetBase.isEmpty() ? relative : relative.isEmpty() ? targetBase
                        : targetBase + "/" + relative;
                if (!target.isEmpty()) {
                    copyItem(source, dstKey, dst, target, dryRun, overwrite, added, status, events, move ? src : null);
                }
                if (failFast && status.hasErrors()) {
                    break;
                }
            }
        }
        log.debug("{} '{}' to '{}:{}'{}", move ? "Moved" : "Copied", from, dstKey, targetBase,
                status.hasErrors() ? " with errors" : "");
        events.forEach(Runnable::run);
        return status;
    }

    // With moveFrom (the source's store) the item is moved: removed there, with an afterMove event.
    private void copyItem(StoredNode source, String dstKey, ConcurrentNavigableMap<String, StoredNode> dst,
            String target, boolean dryRun, boolean overwrite, Properties added, MoveMultiStatusHolder status,
            List<Runnable> events, ConcurrentNavigableMap<String, StoredNode> moveFrom) {
        StoredNode existing = dst.get(target);
        if (existing != null && existing.folder != source.folder) {
            status.error("Cannot copy '" + source.repoPath() + "' over '" + dstKey + ":" + target + "': "
                    + (existing.folder ? "a folder" : "a file") + " is there", HttpStatus.SC_CONFLICT, log);
            return;
        }
        if (existing != null && !source.folder && !overwrite) {
            status.error("'" + dstKey + ":" + target + "' exists and overwrite is off", HttpStatus.SC_CONFLICT, log);
            return;
        }
        if (dryRun || existing != null && source.folder) {
            if (!dryRun && moveFrom != null) {
                moveFrom.remove(source.path);
            }
            return;
        }
        try {
            writableRepo(dstKey, target);
            createParents(dstKey, dst, new RepoPathImpl(dstKey, target).getParent().getPath(), events);
        } catch (RepoRejectException e) {
            status.error(e.getMessage(), HttpStatus.SC_FORBIDDEN, log);
            return;
        }
        Properties properties = source.properties();
        if (!source.folder) {
            added.entries().stream().map(Map.Entry::getKey).distinct()
                    .forEach(key -> properties.replaceValues(key, added.get(key)));
        }
        StoredNode copy = new StoredNode(dstKey, target, source.folder, source.content, 0, properties);
        dst.put(target, copy);
        VfsItem<?> sourceItem = item(source);
        VfsItem<?> targetItem = item(copy);
        if (moveFrom != null) {
            moveFrom.remove(source.path);
            events.add(() -> fire(i -> i.afterMove(sourceItem, targetItem, status, added,
                    new InterceptorMoveCopyContext())));
            return;
        }
        events.add(() -> fire(i -> i.afterCopy(sourceItem, targetItem, status, added,
                new InterceptorMoveCopyContext())));
    }
}
