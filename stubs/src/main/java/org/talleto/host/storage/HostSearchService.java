// Stand-in for the host: the file searches (node, artifact, property and file-by-name searches) over the store.
package org.talleto.host.storage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.DirectoryItem;
import org.jfrog.repomd.v2.ArtifactSearcher;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.addon.common.path.FileFinderService;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.storage.db.fs.util.NodeUtils;
import org.talleto.storage.db.search.NodeSearcher;

/** "Under a path" means at any depth below the folder ("" or null: the whole repository). */
@Component
public class HostSearchService implements NodeSearcher, ArtifactSearcher, SearchService, FileFinderService {
    // The most results a limited property search returns.
    private static final int SEARCH_LIMIT = 1000;

    @Autowired
    private HostRepositoryService repositoryService;
    @Autowired
    private ObjectProvider<AuthorizationService> authorizationService;

    private Stream<StoredNode> filesUnder(String repoKey, String path) {
        return repositoryService.under(repoKey, path).filter(n -> !n.folder);
    }

    private static Set<FileInfo> infos(Stream<StoredNode> nodes) {
        return nodes.map(StoredNode::fileInfo).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static List<Artifact> artifacts(Stream<StoredNode> nodes) {
        return nodes.<Artifact>map(n -> new ArtifactoryArtifact(n.fileInfo())).toList();
    }

    private static boolean hasAll(StoredNode node, Map<String, String> properties) {
        Properties actual = node.properties();
        return properties.entrySet().stream().allMatch(e -> actual.get(e.getKey()).contains(e.getValue()));
    }

    private static boolean hasNone(StoredNode node, Set<String> keys) {
        Properties actual = node.properties();
        return keys.stream().allMatch(key -> actual.get(key).isEmpty());
    }

    // ------------------------------------------------------------------ NodeSearcher

    @Override
    public Set<FileInfo> findManifests(String repoKey, String path, boolean exactPath, boolean includeManifest,
            boolean includeManifestList) {
        String folder = path == null ? "" : path.replaceAll("^/+|/+$", "");
        return infos(filesUnder(repoKey, folder)
                .filter(n -> !exactPath || n.parentPath().equals(folder))
                .filter(n -> includeManifest && "manifest.json".equals(n.name())
                        || includeManifestList && "list.manifest.json".equals(n.name())));
    }

    @Override
    public Set<FileInfo> findFilesByProperty(String repoKey, String path, String propertyName, String propertyValue) {
        return infos(filesUnder(repoKey, path).filter(n -> n.properties().get(propertyName).contains(propertyValue)));
    }

    @Override
    public Set<FileInfo> findFiles(String repoKey, String path, String fileName) {
        return infos(filesUnder(repoKey, path).filter(n -> n.name().equals(fileName)));
    }

    @Override
    public Set<FileInfo> findFilesBySha256(String repoKey, String path, String sha256) {
        return infos(filesUnder(repoKey, path).filter(n -> n.sha256.equalsIgnoreCase(sha256)));
    }

    // ------------------------------------------------------------------ ArtifactSearcher

    @Override
    public Iterable<Artifact> findArtifacts(String repoKey, String path, String name) {
        return artifacts(filesUnder(repoKey, path).filter(n -> HostAqlService.wildcard(name).matcher(n.name()).matches()));
    }

    @Override
    public Iterable<Artifact> findArtifacts(String repoKey, String name, Integer depth, String path) {
        int base = NodeUtils.getDepth(path);
        return artifacts(filesUnder(repoKey, path)
                .filter(n -> depth == null || NodeUtils.getDepth(n.path) - base <= depth)
                .filter(n -> HostAqlService.wildcard(name).matcher(n.name()).matches()));
    }

    @Override
    public Iterable<Artifact> findArtifactsWithPropertiesAndPaging(String repoKey, Map<String, String> properties,
            String path, int offset, int limit) {
        return artifacts(filesUnder(repoKey, path).filter(n -> hasAll(n, properties)).skip(offset).limit(limit));
    }

    @Override
    public Iterable<Artifact> findArtifactsWithProperties(String repoKey, Map<String, String> properties, String path) {
        return artifacts(filesUnder(repoKey, path).filter(n -> hasAll(n, properties)));
    }

    @Override
    public Iterable<Artifact> findArtifactsWithNoMatchingPropertiesAndPaging(String repoKey, Set<String> propKeys,
            String path, int offset, int limit) {
        return artifacts(filesUnder(repoKey, path).filter(n -> hasNone(n, propKeys)).skip(offset).limit(limit));
    }

    @Override
    public Iterable<Artifact> findArtifactsWithNoMatchingProperties(String repoKey, Set<String> propKeys, String path) {
        return artifacts(filesUnder(repoKey, path).filter(n -> hasNone(n, propKeys)));
    }

    @Override
    public Iterable<DirectoryItem> findChildren(String repoKey, String path) {
        return repositoryService.children(repoKey, path).map(n -> new DirectoryItem(n.path)).toList();
    }

    @Override
    public Set<Artifact> findReadableChildrenFiles(String repoKey, String path) {
        AuthorizationService authorization = authorizationService.getObject();
        return repositoryService.children(repoKey, path).filter(n -> !n.folder)
                .filter(n -> authorization.canRead(n.repoPath()))
                .map(n -> new ArtifactoryArtifact(n.fileInfo())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public List<String> findChildFoldersNames(String repoKey, String searchPath) {
        return repositoryService.children(repoKey, searchPath).filter(n -> n.folder).map(StoredNode::name).toList();
    }

    @Override
    public List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern) {
        return filesUnder(repoKey, "").filter(n -> n.name().equals(filename))
                .filter(n -> HostAqlService.wildcard(pathPattern).matcher(n.path).matches())
                .map(n -> n.path).toList();
    }

    // ------------------------------------------------------------------ SearchService

    /** Files and folders whose properties meet every criterion (fuzzy: the value contains the text). */
    @Override
    public ItemSearchResults<PropertySearchResult> searchProperty(PropertySearchControls controls) {
        List<String> repos = controls.getSelectedRepoForSearch();
        List<PropertySearchResult> results = repositoryService.allNodes()
                .filter(n -> repos.isEmpty() || repos.stream().map(repositoryService::storageKey)
                        .anyMatch(n.repoKey::equals))
                .filter(n -> {
                    Properties properties = n.properties();
                    return controls.getCriteria().stream().allMatch(c -> properties.get(c.key()).stream()
                            .anyMatch(v -> c.fuzzy() ? v.contains(c.value()) : v.equals(c.value())));
                })
                .limit(controls.isLimitSearchResults() ? SEARCH_LIMIT : Long.MAX_VALUE)
                .map(n -> new PropertySearchResult(n.info()))
                .toList();
        return new ItemSearchResults<>(results);
    }

    // ------------------------------------------------------------------ FileFinderService

    /** Looked up in the repository itself (a remote's cache for a remote); found paths carry the given key. */
    @Override
    public RepoPath findFile(String repoKey, String fileName, String username, UserReadableFilesCache cache) {
        String cached = cache == null ? null : cache.get(repoKey, fileName, username);
        if (cached != null) {
            StoredNode node = repositoryService.node(new RepoPathImpl(repoKey, cached));
            if (node != null && !node.folder) {
                return new RepoPathImpl(repoKey, cached);
            }
            cache.remove(repoKey, fileName, username);
        }
        AuthorizationService authorization = authorizationService.getObject();
        List<RepoPath> found = filesUnder(repoKey, "").filter(n -> n.name().equals(fileName))
                .<RepoPath>map(n -> new RepoPathImpl(repoKey, n.path)).toList();
        RepoPath readable = found.stream().filter(authorization::canRead).findFirst().orElse(null);
        if (readable == null && !found.isEmpty()) {
            throw new ForbiddenException("No permission to read '" + fileName + "' in '" + repoKey + "'");
        }
        if (readable != null && cache != null) {
            cache.put(fileName, readable, username);
        }
        return readable;
    }
}
