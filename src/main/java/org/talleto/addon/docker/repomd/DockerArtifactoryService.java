/*
 * Docker-specific repository service that adds manifest-aware search, a blocked-manifest error
 * response on download, and Docker repo configuration checks to the generic service. Download
 * failures pass through getBlockedResourceResponseIfNeeded, which turns a 403 carrying a blocking
 * header on a manifest.json path into a Docker blocked-resource error; otherwise the exception
 * propagates. The generic find methods delegate to the inherited artifactSearcher, and finder
 * returns this instance so callers reach those overrides. The manifest and file searches query the
 * inherited nodeSearcher, then filterAndBuildResult keeps files by placement and read permission
 * before wrapping them as artifacts.
 */
package org.talleto.addon.docker.repomd;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTag;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.metrics.framework.adoption.packages.PackagesLabels;
import org.talleto.model.RealRepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.request.RequestThreadLocal;
import org.talleto.rest.exception.RestException;
import org.talleto.storage.db.fs.util.NodeUtils;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.DirectoryItem;
import org.jfrog.repomd.DownloadContext;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.v2.rest.DockerSearcher;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jfrog.repomd.v2.ArtifactSearcher;

@Slf4j
public class DockerArtifactoryService extends ArtifactoryService<DockerWorkContext> implements DockerSearcher {

    /**
     * The work context and repo key go straight to the generic service; repoKey is the inherited
     * field used below to build paths.
     */
    public DockerArtifactoryService(DockerWorkContext workContext, String repoKey) {
        super(workContext, repoKey);
    }

    @Override
    public Response download(DownloadContext downloadContext) {
        try {
            // Only RestException is intercepted here; any other exception passes through
            // unchanged.
            return super.download(downloadContext);
        } catch (RestException restException) {
            log.debug("Found an exception during download operation :", restException);
            // A null result means the failure is not a blocked manifest, so the original exception
            // is rethrown with its status intact.
            Response blockedResponse = getBlockedResourceResponseIfNeeded(downloadContext, restException);
            if (blockedResponse != null) {
                return blockedResponse;
            }
            throw restException;
        }
    }

    @Nullable
    private Response getBlockedResourceResponseIfNeeded(DownloadContext downloadContext, RestException restException) {
        // Only 403 responses that carry headers can become a blocked-resource response; any other
        // status returns null at once.
        if (HttpStatus.SC_FORBIDDEN == restException.getStatusCode() && restException.getHeaders() != null) {
            // Headers are tried in list order. The first one that is present on a manifest path
            // with a parsable tag decides the response and its single extra header.
            for (String blockedHeader : DockerUtil.BLOCKED_HEADERS_LIST) {
                String error = (String) restException.getHeaders().get(blockedHeader);
                // Only construct BLOCKED_RESOURCE response for forbidden manifest files
                if (error != null && downloadContext.getPath().endsWith("manifest.json")) {
                    RepoPath repoPath = RepoPathFactory.create(repoKey, downloadContext.getPath());
                    try {
                        // fromRepoPath throws IllegalArgumentException for a path it cannot split
                        // into image and tag. That case is only logged, and the loop moves on to
                        // the next header, ending in null if none succeeds.
                        DockerTag dockerTag = DockerTag.fromRepoPath(repoPath);
                        log.warn("Unable to download manifest '{}' in repo '{}' : '{}'", repoPath.getPath(),
                                repoPath.getRepoKey(), restException.getMessage());
                        // The error names the image and tag, and echoes the exception message plus
                        // the blocking header and its value.
                        return DockerV2Errors.blockedResource(dockerTag.getDockerImage(), dockerTag.getTag(),
                                restException.getMessage(), Map.of(blockedHeader, error));
                    } catch (IllegalArgumentException ex) {
                        log.debug("Invalid manifest path:'{}'", downloadContext.getPath());
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Set<?> getAttributes(String path, String key) {
        // A null key returns every property entry of the path, or null rather than an empty set
        // when the path has none. A non-null key uses the generic lookup.
        if (key == null) {
            Properties properties = propertiesService.getProperties(repoPath(path));
            return !properties.isEmpty() ? properties.entries() : null;
        } else {
            return super.getAttributes(path, key);
        }
    }

    public boolean isRepoBlockingSchema1() {
        // Returns false when the lookup resolves this id to no local, federated or cached
        // repository, so such ids never block.
        LocalRepo localOrCachedRepo = repoService.localFederatedOrCachedRepositoryByKey(getId());
        if (localOrCachedRepo == null) {
            return false;
        }
        RealRepoConfig repoConfig = localOrCachedRepo.getRepoConfig();
        DockerConfiguration dockerConfiguration = DockerPackageTypeConfigMapper.INSTANCE.map(repoConfig.getPackageTypeConfig());

        // All three conditions must hold: Docker package type, Docker API V2, and the
        // block-schema-1 flag. A V1 repo with the flag set still returns false.
        return RepoType.Docker.equals(repoConfig.getPackageType()) &&
                DockerApiVersion.V2.equals(dockerConfiguration.getDockerApiVersion()) &&
                dockerConfiguration.isBlockPushingSchema1();
    }

    public void trackLocalDownloadPackage() {
        // Records one OCI image download adoption event under the package sub-feature, without
        // looking at any repository or path.
        featureAdoptionService.trackAdoption(FeatureAdoptionFeature.OCI_IMAGE, FeatureAdoptionAction.DOWNLOADED, true,
                PackagesLabels.SUB_FEATURE_PACKAGE);
    }

    /**
     * Returns this instance so that searches go through the delegating overrides below.
     */
    public ArtifactSearcher finder() {
        return this;
    }

    @Override
    public Iterable<Artifact> findArtifacts(String repoKey, String path, String name) {
        // This and the following find methods pass their arguments straight to the inherited
        // artifactSearcher and add no filtering of their own.
        return artifactSearcher.findArtifacts(repoKey, path, name);
    }

    @Override
    public Iterable<Artifact> findArtifacts(String repoKey, String name, @Nullable Integer depth, String path) {
        return artifactSearcher.findArtifacts(repoKey, name, depth, path);
    }

    @Override
    public Iterable<Artifact> findArtifactsWithPropertiesAndPaging(String repoKey, Map<String, String> properties, @Nullable String path, int offset, int limit) {
        return artifactSearcher.findArtifactsWithPropertiesAndPaging(repoKey, properties, path, offset, limit);
    }

    @Override
    public Iterable<Artifact> findArtifactsWithProperties(String repoKey, Map<String, String> properties, @Nullable String path) {
        return artifactSearcher.findArtifactsWithProperties(repoKey, properties, path);
    }

    @Override
    public Iterable<Artifact> findArtifactsWithNoMatchingPropertiesAndPaging(String repoKey, Set<String> propKeys, @Nullable String path, int offset, int limit) {
        return artifactSearcher.findArtifactsWithNoMatchingPropertiesAndPaging(repoKey, propKeys, path, offset, limit);
    }

    @Override
    public Iterable<Artifact> findArtifactsWithNoMatchingProperties(String repoKey, Set<String> propKeys, @Nullable String path) {
        return artifactSearcher.findArtifactsWithNoMatchingProperties(repoKey, propKeys, path);
    }

    @Override
    @Nonnull
    public Iterable<DirectoryItem> findChildren(String repoKey, String path) {
        return artifactSearcher.findChildren(repoKey, path);
    }

    @Override
    @Nonnull
    public Set<Artifact> findReadableChildrenFiles(String repoKey, String path) {
        return artifactSearcher.findReadableChildrenFiles(repoKey, path);
    }

    @Override
    @Nonnull
    public List<String> findChildFoldersNames(String repoKey, String searchPath) {
        return artifactSearcher.findChildFoldersNames(repoKey, searchPath);
    }

    @Override
    @Nonnull
    public List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern) {
        return artifactSearcher.findArtifactsByPattern(repoKey, filename, pathPattern);
    }

    @Nonnull
    public Set<Artifact> findReadableGrandchildrenByProperty(String repoKey, String path, String propertyName, String propertyValue) {
        // Property matches are narrowed by filterAndBuildResult, so only readable files at the
        // accepted placement are returned.
        Set<FileInfo> files = nodeSearcher.findFilesByProperty(repoKey, path, propertyName, propertyValue);

        return filterAndBuildResult(path, files);
    }

    @Override
    @Nonnull
    public Set<Artifact> getManifests(String repoKey, String path,
                                      boolean includeManifest,
                                      boolean includeManifestList) {

        // Passes false where getManifestByExactPath passes true; the results then go through the
        // same placement and permission filter.
        Set<FileInfo> files = nodeSearcher.findManifests(repoKey, path, false, includeManifest, includeManifestList);

        return filterAndBuildResult(path, files);
    }

    @Nonnull
    public Optional<Artifact> getManifestByExactPath(String repoKey, String path) {
        // Both manifest kinds are requested and no placement filter is applied. Only read
        // permission is checked; the first readable file the set yields is returned, or empty when
        // none is readable.
        Set<FileInfo> files = nodeSearcher.findManifests(repoKey, path, true, true, true);

        return files.stream().filter(f -> authorizationService.canRead(f.getRepoPath())).findFirst().map(ArtifactoryArtifact::new);
    }

    @Nonnull
    public Set<Artifact> findReadableGrandchildren(String repoKey, String path, String filename) {
        // The results of the name search go through the same placement and permission filter.
        Set<FileInfo> files = nodeSearcher.findFiles(repoKey, path, filename);

        return filterAndBuildResult(path, files);
    }

    @Nonnull
    public Set<Artifact> findReadableGrandchildrenBySha256(String repoKey, String path, String sha256) {
        // Works like the name search, but matches files by SHA-256 checksum.
        Set<FileInfo> files = nodeSearcher.findFilesBySha256(repoKey, path, sha256);

        return filterAndBuildResult(path, files);
    }

    private Set<Artifact> filterAndBuildResult(String path, Set<FileInfo> files) {
        // The setting is read once per call and picks the placement rule for every file in that
        // call.
        boolean searchManifestByTagAndDigest = ConstantValues.dockerSearchManifestByDigestAndTagEnabled.getBoolean();
        // The placement test runs before the permission check. Each file that passes both is
        // wrapped as an ArtifactoryArtifact and collected into a set.
        return files.stream()
                .filter(f -> searchManifestByTagAndDigest ? isChildOf(path, f) : isGrandchildOf(path, f))
                .filter(f -> authorizationService.canRead(f.getRepoPath()))
                .map(ArtifactoryArtifact::new)
                .collect(Collectors.toSet());
    }

    private boolean isChildOf(String path, FileInfo f) {
        RepoPath filePath = RepoPathFactory.create(repoKey, f.getRelPath());
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        // Both paths are built in this service's repo before RepoPath.isChildOf compares them.
        if (filePath.isChildOf(repoPath)) {
            // The debug check comes first, so the depth comparison and request lookups run only
            // when debug logging is on.
            if (log.isDebugEnabled() && "manifest.json".equals(f.getName()) && !isGrandchildOf(path, f)) {
                // the image was requested by digest and tag
                log.debug("Image by digest and tag requested: {} , Client address: {} , User-Agent: {}", path,
                        RequestThreadLocal.getClientAddress(), RequestThreadLocal.getUserAgent());
            }
            return true;
        }
        return false;
    }

    private boolean isGrandchildOf(String path, FileInfo f) {
        // Compares depths only, not the path prefix. For example, for a path of depth 2 a file of
        // depth 4 passes, while files of depth 3 or 5 do not.
        int grandParentDepth = NodeUtils.getDepth(path);
        int fileDepth = NodeUtils.getDepth(f.getRelPath());
        return fileDepth == grandParentDepth + 2;
    }
}
