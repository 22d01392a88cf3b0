/*
 * Connects the generic Docker/OCI registry logic to server services: feature flags from
 * ConstantValues, blob lookup, blob copies, per-user blob path caches, index syncs and the search
 * for manifest parents. Most methods look up their service beans through ContextHelper on every
 * call. The instance itself holds only the repo path from its base class, a meter registry and two
 * lazily parsed lists. findBlob is the main flow. It checks the Docker cache first, then runs one
 * AQL query per repository over a bounded, permission-ranked list of readable Docker repositories,
 * then runs one global AQL query. Each stage is timed into the meter registry, and a blob that is
 * found is stored back in the cache. findManifestParentsInRepo lists the list manifests and reads
 * their children through a DockerManifestCacher, which is initialised before use and finalised
 * afterwards.
 */
package org.talleto.addon.docker.repomd;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.indexer.CatalogIndexWorkItem;
import org.talleto.addon.docker.indexer.ReferrersIndexWorkItem;
import org.talleto.addon.docker.indexer.TagsListIndexWorkItem;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerManifestCacher;
import org.talleto.addon.docker.rest.v2.repo.metrics.OciBackofficeMetricsLogger;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.PermissionHeuristicScore;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.repo.DockerConfigResolver;
import org.talleto.descriptor.repo.DockerGeneralConfig;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DockerManifestResponse;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.spring.StorageContextHelper;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCacheService;
import org.talleto.util.DockerInternalRewrite;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.talleto.util.ThreadMarker;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.jfrog.repomd.docker.util.cache.DockerCache;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jfrog.repomd.docker.v2.rest.DockerSearcher;
import org.jfrog.repomd.util.http.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Context class for Docker related operations
 */
public class DockerPackageWorkContext extends PackageWorkContext implements DockerWorkContext {

    private static final Logger log = LoggerFactory.getLogger(DockerPackageWorkContext.class);
    /**
     * Row cap for each per-repository query built by both limited query builders. Only the first
     * row that passes the path, permission and federation checks is used, so the other rows are
     * spares for candidates those filters reject.
     */
    private static final int FIND_BLOBS_QUERY_LIMIT = 10;
    /**
     * Read once when the class loads. It caps how many repositories
     * findDockerRepositoriesWithReadAccess returns, and so how many per-repository queries one
     * findBlob call can run.
     */
    private static final int READABLE_DOCKER_REPOSITORIES_LIMIT = ConstantValues.dockerHeuristicSearchRepositoriesLimit.getInt();
    // A flag to disable the blob's checksum verification
    private static final boolean SHOULD_VERIFY_BLOB_CHECKSUM_BEFORE_COPY = ConstantValues.dockerVerifyBlobChecksumBeforeCopy.getBoolean();
    /**
     * Used both as the property key in AQL filters when sha256 values are read from the properties
     * table and as the key that getSha2Property writes for copy targets.
     */
    public static final String SHA2_PROPERTY = "sha256";

    /**
     * Read when each instance is built. A missing key defaults to "true", and Boolean.parseBoolean
     * turns any value other than a case-insensitive "true" into false.
     */
    private final boolean pushByBlobExistenceCheck = Boolean.parseBoolean(
            ArtifactoryHome.get().getArtifactoryProperties()
                    .getProperty("artifactory.docker.push.by.blob.existence.check", String.valueOf(Boolean.TRUE)));
    /**
     * Null until shouldOverrideAcceptHeadersForClient first parses the configured agent list. The
     * parsed list is then reused for the life of this instance.
     */
    private List<String> userAgentsForOci;
    private List<String> dockerOrphanLayersCleanupExcludeExtensionList;
    /**
     * Receives the docker.find.blob timers and is passed to each DockerManifestCacher built in
     * findManifestParentsInRepo.
     */
    private final MeterRegistry meterRegistry;

    /**
     * Uses Micrometer's global registry. The package-private constructor below lets a caller
     * supply its own registry instead.
     */
    public DockerPackageWorkContext(RepoPath repoPath) {
        this(repoPath, Metrics.globalRegistry);
    }

    DockerPackageWorkContext(RepoPath repoPath, MeterRegistry meterRegistry) {
        super(repoPath);
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void syncCatalogIndex(String repoId) {
        // The work item is handed to DockerService, which rebuilds the catalog index from scratch
        // rather than updating it.
        CatalogIndexWorkItem workItem = new CatalogIndexWorkItem(repoId, false);
        getDockerService().executeSyncCatalogIndexFromScratch(workItem);
    }

    @Override
    public boolean shouldFilterCatalogByUserPermission() {
        return ConstantValues.dockerFilterCatalogByUserPermission.getBoolean();
    }

    /**
     * Reads the same constant as isReferrersApiEnabled, so both methods always agree.
     */
    @Override
    public boolean dockerIsOciReferrersApiEnabled() {
        return ConstantValues.ociReferrersApiEnabled.getBoolean();
    }

    @Override
    public boolean dockerGetBlobFromUploadEnabled() {
        return ConstantValues.dockerGetBlobFromUploadEnabled.getBoolean();
    }

    @Override
    public boolean dockerCopyBlobToUploadsEnabled() {
        return ConstantValues.dockerCopyBlobsToUploadsFolder.getBoolean();
    }

    @Override
    public boolean dockerCompleteManifestOverrideEnabled() {
        // Prefers the resolver's answer computed from the central descriptor's Docker settings.
        // Any exception on that path, such as a missing bean or config section, is logged as a
        // warning and the system constant is used instead.
        try {
            final DockerConfigResolver resolver =
                    ContextHelper.get().beanForType(DockerConfigResolver.class);
            final DockerGeneralConfig dockerConfig =
                    ContextHelper.get().getCentralConfig()
                            .getDescriptor().getRepositoriesGeneralConfig().getDocker();
            return resolver.resolveCompleteManifestOverrideEnabled(dockerConfig);
        } catch (Exception e) {
            log.warn("Failed to read Docker configuration via resolver, falling back to ConstantValues", e);
            return ConstantValues.dockerCompleteManifestOverrideEnabled.getBoolean();
        }
    }

    @Override
    public boolean dockerEnforceSearchForBlobUnderImage() {
        return ConstantValues.dockerEnforceSearchForBlobUnderImage.getBoolean();
    }

    public void cleanup(String repoId, String uploadsPath) {
        getDockerService().cleanupAsync(repoId, uploadsPath);
    }

    /**
     * Resolved on every call, so no DockerService reference is kept in this object.
     */
    private DockerService getDockerService() {
        return ContextHelper.get().beanForType(DockerService.class);
    }

    public boolean shouldPushByBlobExistenceCheck() {
        return pushByBlobExistenceCheck;
    }

    @Override
    public KeyPair getKeyPair() {
        return getDockerService().createDockerKey();
    }

    @Override
    public boolean isBlobReadable(Artifact blob) {
        // Read permission is checked for the current user on a path built from the blob's repo id
        // and path.
        AuthorizationService authService = ContextHelper.get().beanForType(AuthorizationService.class);
        return authService.canRead(new RepoPathImpl(blob.getRepoId(), blob.getPath()));
    }

    @Override
    public URI rewriteRepoURI(String repoKey, URI uri, Set<Map.Entry<String, List<String>>> headers) {
        return DockerInternalRewrite.rewriteBack(repoKey, uri, headers);
    }

    @Override
    public Artifact findBlob(String repoKey, String digestFileName, DockerSearchBlobPolicy searchPolicy) {
        // Stages run in this order: cache, ranked repository list, global search. Each stage is
        // timed separately, and the call returns as soon as one stage finds the blob.
        DockerCache dockerCache = getDockerCache();

        // Fetch blob via caches
        long startTime = getCurrentTimeMillis();

        // The cache is keyed by the bare checksum, so "sha256__abc" becomes "abc" before the
        // lookup.
        String checksum = extractChecksumFromFilename(digestFileName);
        Artifact blob = dockerCache.getBlob(checksum).orElse(null);
        if (blob != null) {
            log.debug("Found blob {} in cache for repo {}", digestFileName, repoKey);
            reportToFindBlobTimerMetric("cache", startTime, true);
            return blob;
        } else {
            reportToFindBlobTimerMetric("cache", startTime, false);
        }

        // The clock is restarted so the repo_list timing excludes the cache lookup.
        startTime = getCurrentTimeMillis();

        // An empty list ends the search with null before the global search, so a user with no
        // readable Docker repository gets nothing.
        List<String> readableDockerRepos = getDockerReadableReposList(repoKey);
        if (readableDockerRepos.isEmpty()) {
            log.debug("No repositories with read permission for the current user. Can't search for blob {}.", digestFileName);
            reportToFindBlobTimerMetric("repo_list", startTime, false);
            return null;
        }

        // Fetch blob from the repositories list
        blob = getBlobFromRepositoriesList(digestFileName, searchPolicy, readableDockerRepos);
        reportToFindBlobTimerMetric("repo_list", startTime, blob != null);

        // If blob wasn't found in any of the repositories, try searching globally
        if (blob == null) {
            startTime = getCurrentTimeMillis();
            log.debug("Searching '{}' blob globally", checksum);
            // The global search uses the bare checksum and is not limited to the ranked repository
            // list or its size cap.
            blob = searchBlobGlobally(checksum);
            reportToFindBlobTimerMetric("globally", startTime, blob != null);
        }

        // Only hits are cached. A miss leaves nothing behind, so the next call repeats every
        // stage.
        if (blob != null) {
            dockerCache.putBlob(blob);
        }

        return blob;
    }

    /**
     * Micrometer returns the already registered timer for the same name and tags, so repeated
     * calls add samples to one of a small set of timers. For example, a cache miss that took 3 ms
     * records 3 ms under from=cache, found=n.
     */
    private void reportToFindBlobTimerMetric(String fromType, long operationStartTime, boolean isFound) {
        final long durationTime = getCurrentTimeMillis() - operationStartTime;
        final String foundMsg = isFound ? "y" : "n";
        Timer.builder("docker.find.blob").description("Duration of find blob operation by type")
                .tags("from", fromType, "found", foundMsg)
                .register(meterRegistry).record(durationTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public DockerCache getDockerCache() {
        return getDockerService().getDockerCache();
    }

    @Override
    public boolean isRepoPathAccepted(String path) {
        // The full path string is parsed into a repo key and a relative path before the repository
        // service is asked.
        return ContextHelper.get().beanForType(RepositoryService.class)
                .isLocalFederatedOrCachedRepoPathAccepted(RepoPathFactory.create(path));
    }

    @Override
    public int getDockerTagRetention() {
        // The repository config is cast to LocalConfig, and its package-type settings are mapped
        // to Docker settings to read the tag retention value for the context repository.
        RepositoryService repoService = ContextHelper.get().beanForType(RepositoryService.class);
        LocalConfig localConfig = (LocalConfig) repoService.repoConfigByKey(repoPath.getRepoKey());
        return DockerPackageTypeConfigMapper.INSTANCE.map(localConfig.getPackageTypeConfig())
                .getDockerTagRetention();
    }

    @Override
    public void copyPropertiesAsSystem(String sourcePath, String targetPath) {
        // The finally block runs unsetSystem even when reading or writing properties throws, so
        // the system state does not outlive this call.
        setSystem();
        try {
            RepoPath sourceRepoPath = RepoPathFactory.create(sourcePath);
            RepoPath targetRepoPath = RepoPathFactory.create(targetPath);

            PropertiesService propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
            Properties sourceProperties = propertiesService.getProperties(sourceRepoPath);
            propertiesService.setProperties(targetRepoPath, sourceProperties, true);
        } finally {
            unsetSystem();
        }
    }

    private Artifact searchBySha256(String digestFileName, AuthorizationService authService,
            RepositoryService repoService, List<String> dockerRepoKeys) {
        // Only the first "sha256__" is removed. The per-repository builder then matches the bare
        // checksum.
        String checksum = extractChecksumFromFilename(digestFileName);
        return searchBlobInReadableRepos(authService, repoService, checksum, dockerRepoKeys,
                this::createLimitedBlobsQueryBySha256);
    }

    private String extractChecksumFromFilename(String digestFileName) {
        // replaceFirst takes a regex, but this pattern has no special characters and so matches
        // literally. The first occurrence is removed wherever it appears, and a name without it is
        // returned unchanged.
        return digestFileName.replaceFirst("sha256__", "");
    }

    private Artifact searchByNodeName(String digestFileName, AuthorizationService authService,
            RepositoryService repoService, List<String> dockerRepoKeys) {
        // The full digest file name, prefix included, is matched against node names, because blob
        // files are stored under that name.
        return searchBlobInReadableRepos(authService, repoService, digestFileName, dockerRepoKeys,
                this::createLimitedBlobsQueryByNodeName);
    }

    /**
     * Package-private so tests can call it directly. It streams the query results lazily and stops
     * at the first acceptable row. Any exception is logged, the query is traced, and null is
     * returned.
     */
    Artifact searchBlobGlobally(String checksum) {
        AuthorizationService authService = ContextHelper.get().beanForType(AuthorizationService.class);
        RepositoryService repoService = ContextHelper.get().beanForType(RepositoryService.class);
        AqlService aqlService = ContextHelper.get().beanForType(AqlService.class);
        AqlApiItem query = fetchAllBlobsQuery(checksum);
        // try-with-resources closes the lazy result even when the method returns early with a
        // match.
        try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(query)) {
            AqlLazyObjectResultStreamer<FileInfoItemRow> streamer =
                    new AqlLazyObjectResultStreamer<>(result, FileInfoItemRow.class);
            FileInfoItemRow row;
            while ((row = streamer.getRow()) != null) {

                final String repo = row.getRepo();
                // Rows from repositories that are not local, federated or cached Docker-group
                // repositories are skipped.
                if (isDockerRepo(repo, repoService)) {
                    RepoPath blobRepoPath = row.getRepoPath();
                    // Verify the user has read permissions and the blob also exists in the docker repo
                    if (isValidBlobPath(blobRepoPath)
                            && authService.canRead(blobRepoPath)
                            && DockerUtil.isBinaryExistsOnFederationRepo(repoService, repo, checksum)) {
                        // The first row that passes is returned, so which copy is chosen depends
                        // on the order of the query rows.
                        log.debug("Found accessible blob {} under path {} ", checksum, blobRepoPath);
                        return new ArtifactoryArtifact(row.toFileInfo());
                    }
                }
            }
        } catch (Exception e) {
            String errorMsg = "Failed To find blob" + checksum;
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            log.trace("Query was: {}", query.toNative(2));
        }

        return null;
    }

    private boolean isDockerRepo(String repoToCheck, RepositoryService repoService) {
        // Null when the key is not a local, federated or cached repository. The null check treats
        // such rows as not Docker.
        LocalConfig localConfig = repoService.localFederatedOrCachedRepoConfigByKey(repoToCheck);
        return (localConfig != null) && (localConfig.getPackageType().isDockerGroup());
    }

    private boolean isValidBlobPath(RepoPath blobRepoPath) {
        // Only paths containing "/_uploads/", with a slash on both sides, are rejected. For
        // example, "img/_uploads/sha256__abc" is skipped and "img/1.0/sha256__abc" is kept.
        return !blobRepoPath.getPath().contains("/_uploads/");
    }

    private AqlApiItem fetchAllBlobsQuery(String checksum) {
        AqlApiItem query;
        // The filename flag takes precedence. Next, the properties table is used while the
        // database is not sha256-ready and migration is not assumed. Otherwise the sha2 column is
        // used. For example, with the flag on and checksum "abc", the query matches the name
        // "sha256__abc". Unlike the per-repository builders, none of these queries has a
        // repository filter or a row limit.
        if (ConstantValues.dockerSearchBlobByFilenameEnabled.getBoolean()) {
            // Search the blob by its filename
            query = AqlApiItem.create().filter(AqlApiItem.name().equal("sha256__" + checksum)).distinct(false);
        } else if (!isSha256Ready() && !ConstantValues.dockerSearchAssumeSha2Migrated.getBoolean()) {
            query = AqlApiItem.create().filter(AqlApiItem.property().property(SHA2_PROPERTY, AqlComparatorEnum.equals, checksum))
                    .include(AqlApiItem.property().key());
        } else {
            query = AqlApiItem.create().filter(AqlApiItem.sha2().equal(checksum)).distinct(false);
        }
        return query;
    }

    /**
     * Runs one eager query per repository key, in list order, and returns from the first
     * repository that has an acceptable row. The order of dockerRepoKeys therefore decides which
     * copy is returned. The aqlBuilder receives the search value first and the repository key
     * second.
     */
    Artifact searchBlobInReadableRepos(AuthorizationService authService, RepositoryService repoService,
            String searchParamValue, List<String> dockerRepoKeys, BiFunction<String, String, AqlApiItem> aqlBuilder) {
        AqlService aqlService = ContextHelper.get().beanForType(AqlService.class);

        for (String dockerRepoKey : dockerRepoKeys) {
            AqlApiItem query = aqlBuilder.apply(searchParamValue, dockerRepoKey);

            AqlEagerResult<AqlItem> allBlobs = aqlService.executeQueryEager(query);

            ArtifactoryArtifact blobWithReadAccess = getBlobWithReadAccess(authService, repoService, allBlobs.getResults());
            if (blobWithReadAccess != null) {
                log.debug("Found accessible blob {} under repo {}", blobWithReadAccess.getName(), dockerRepoKey);
                return blobWithReadAccess;
            }
        }

        return null;
    }

    ArtifactoryArtifact getBlobWithReadAccess(AuthorizationService authService, RepositoryService repoService,
            List<AqlItem> allBlobs) {
        // The stream is lazy, so findFirst stops the filters at the first row that passes. A row
        // must be outside an uploads folder, readable by the current user, and present according
        // to the federation check on its own repository and sha2.
        return allBlobs.stream()
                .map(ArtifactoryService.toFileInfo)
                .filter(info -> isValidBlobPath(info.getRepoPath()))
                .filter(info -> authService.canRead(info.getRepoPath()))
                .filter(info -> DockerUtil.isBinaryExistsOnFederationRepo(repoService, info.getRepoKey(), info.getSha2()))
                .map(ArtifactoryArtifact::new)
                .findFirst()
                .orElse(null);
    }

    private AqlApiItem createLimitedBlobsQueryBySha256(String checksum, String repoKey) {
        AqlBase.AndClause<AqlApiItem> and = AqlApiItem.and();
        and.append(AqlApiItem.repo().equal(repoKey));

        // Uses the same migration test as fetchAllBlobsQuery, so the per-repository and global
        // searches read sha256 from the same place.
        if (!isSha256Ready() && !ConstantValues.dockerSearchAssumeSha2Migrated.getBoolean()) {
            // Fall back to get sha256 from properties table in case it wasn't migrated yet
            and.append(AqlApiItem.property().property(SHA2_PROPERTY, AqlComparatorEnum.equals, checksum));
        } else {
            // Expecting sha256 to be in the dedicated table
            and.append(AqlApiItem.sha2().equal(checksum));
        }
        // distinct(false) is set here, while the node-name builder keeps the default distinct
        // setting.
        return AqlApiItem.create().filter(and).distinct(false).limit(FIND_BLOBS_QUERY_LIMIT);
    }

    private AqlApiItem createLimitedBlobsQueryByNodeName(String nodeName, String repoKey) {
        AqlBase.AndClause<AqlApiItem> and = AqlApiItem.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        and.append(AqlApiItem.name().equal(nodeName));

        return AqlApiItem.create().filter(and).limit(FIND_BLOBS_QUERY_LIMIT);
    }

    private List<String> findDockerRepositoriesWithReadAccess(AuthorizationService authService,
            RepositoryService repoService) {
        // Only local, federated and cached Docker-group repositories are candidates, and each one
        // costs one permission lookup for the current user.
        List<String> dockerRepoKeys = repoService.getLocalFederatedAndCachedRepoConfigs().stream()
                .filter(repoConfig -> repoConfig.getPackageType().isDockerGroup())
                .map(RepoConfig::getKey)
                .toList();

        List<QueryHeuristicParam> queryHeuristicParams = Lists.newArrayList();
        for (String repoKey : dockerRepoKeys) {
            PermissionHeuristicScore heuristicScore = authService.getStrongestReadPermissionTarget(repoKey);
            queryHeuristicParams.add(new QueryHeuristicParam(repoKey, heuristicScore));
        }

        // Readable repositories, strongest read permission first
        List<String> readableRepoKeys = queryHeuristicParams.stream()
                .filter(repo -> repo.heuristicScore != PermissionHeuristicScore.readNotAllowed)
                .sorted(Comparator.comparingInt((QueryHeuristicParam o) -> o.heuristicScore.ordinal()).reversed())
                .map(repo -> repo.repoKey)
                .collect(Collectors.toList());

        // The list is cut to the limit. For example, with a limit of 3, five readable keys give
        // the first three, and two readable keys give both.
        return readableRepoKeys.subList(0, Math.min(READABLE_DOCKER_REPOSITORIES_LIMIT, readableRepoKeys.size()));
    }

    @Override
    @Nullable
    public InputStream readGlobal(String fullPath) {
        // The first segment of fullPath picks the repository whose Docker context opens the
        // stream. A missing artifact gives null rather than an exception.
        RepoPath repoPath = RepoPathFactory.create(fullPath);
        return DockerUtil.createDockerRepoContext(repoPath.getRepoKey()).artifactStream(repoPath.getPath()).orElse(null);
    }

    /**
     * Pairs a repository key with its strongest read permission score so the pair can be filtered
     * and sorted together.
     */
    private static class QueryHeuristicParam {
        private final String repoKey;
        private final PermissionHeuristicScore heuristicScore;

        QueryHeuristicParam(String repoKey, PermissionHeuristicScore heuristicScore) {
            this.repoKey = repoKey;
            this.heuristicScore = heuristicScore;
        }
    }

    @Override
    public String getBlobRepoPathFromCache(String digestFileName) {
        SecurityService securityService = ContextHelper.get().beanForType(SecurityService.class);
        // Entries are looked up by the context repo key, the digest file name and the current
        // username, so a path cached for one user is not returned for another.
        return getDockerService().getBlobsRepoPathCache()
                .get(repoPath.getRepoKey(), digestFileName, securityService.currentUsername());
    }

    @Override
    public void updateBlobsRepoPathsCache(String digestFileName, Artifact blob) {
        SecurityService securityService = ContextHelper.get().beanForType(SecurityService.class);
        // The stored value is the blob's own repository and path, which may differ from the
        // context repository.
        getDockerService().getBlobsRepoPathCache()
                .put(digestFileName, new RepoPathImpl(blob.getRepoId(), blob.getPath()), securityService.currentUsername());
    }

    @Override
    public void removePathFromBlobsRepoPathsCache(String repoKey, String blobFileName) {
        SecurityService securityService = ContextHelper.get().beanForType(SecurityService.class);
        getDockerService().getBlobsRepoPathCache().remove(repoKey, blobFileName, securityService.currentUsername());
    }

    @Override
    public boolean copy(String sourcePath, String targetPath) {
        return copy(sourcePath, targetPath, false);
    }

    @Override
    public boolean copyToCache(String sourcePath, String targetPath) {
        return copy(sourcePath, targetPath, true);
    }

    /**
     * Both public variants pass the same flags and differ only in calling copyToCache or copy. The
     * target receives the sha256 property taken from the source. Error statuses and exceptions
     * both return false; the first is logged as a warning and the second through debugOrWarn.
     */
    private boolean copy(String sourcePath, String targetPath, boolean toCache) {
        try {
            RepoPath sourceRepoPath = RepoPathFactory.create(sourcePath);
            RepoPath targetRepoPath = RepoPathFactory.create(targetPath);

            RepositoryService repositoryService = ContextHelper.get().beanForType(RepositoryService.class);
            MoveMultiStatusHolder status = toCache
                    ? repositoryService.copyToCache(sourceRepoPath, targetRepoPath, false,
                    true, true, false, getSha2Property(sourceRepoPath), true)
                    : repositoryService.copy(sourceRepoPath, targetRepoPath, false,
                    true, true, false, getSha2Property(sourceRepoPath), true);

            if (status.isError()) {
                log.warn("Failed to copy blob from {} to {}: {}", sourcePath, targetPath, status.getErrors());
            }

            return !status.isError();
        } catch (Exception e) {
            String errorMsg = "Error copying blob " + sourcePath + " to path " + targetPath + ": ";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            return false;
        }
    }

    /**
     * Returns a {@link PropertiesImpl} instance containing the SHA2 of the blob, taken from the blob's name when it
     * is a digest file name, otherwise from the blob's properties. Returns null if no SHA2 is found.
     * This method is used during copy to ensure the SHA2 property is set on the target blob.
     */
    private Properties getSha2Property(RepoPath repoPath) {
        String fileName = repoPath.getName();
        String sha256;
        // the blob is named by its digest
        if (fileName.startsWith("sha256__")) {
            sha256 = extractChecksumFromFilename(fileName);
        } else {
            PropertiesService propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
            Properties sourceProperties = propertiesService.getProperties(repoPath);
            // getFirst takes the first value when the property has several values.
            sha256 = sourceProperties.getFirst(SHA2_PROPERTY);
        }
        // A blank or missing checksum makes this return null, which is then passed as the
        // properties argument of the copy call.
        if (StringUtils.isNotBlank(sha256)) {
            Properties properties = new PropertiesImpl();
            properties.put(SHA2_PROPERTY, sha256);
            return properties;
        }
        return null;
    }

    @Override
    public String translateRepoId(String id) {
        // The id is returned untouched
        return id;
    }

    @Override
    public void mark(String key) {
        // The marker is bound to the current thread, so isMarked only sees marks made earlier on
        // the same thread.
        ThreadMarker.mark(key);
    }

    @Override
    public boolean isMarked(String key) {
        return ThreadMarker.isMarkedBy(key);
    }

    private boolean isSha256Ready() {
        // Resolved through the storage context rather than ContextHelper. It is checked on every
        // call, so a migration that finishes while the server is running affects the next query
        // built.
        return StorageContextHelper.get().beanForType(InternalDbService.class).isSha256Ready();
    }

    @Override
    public boolean shouldOverrideAcceptHeadersForClient(HttpHeaders httpHeaders) {
        // A missing or empty User-Agent never triggers the override. Otherwise the agent matches
        // when a configured entry is "*" or is a case-sensitive prefix of it. For example, entries
        // "docker/, containerd" and agent "containerd/1.7" give true.
        String userAgentFromHeader = httpHeaders.getHeaderString(HttpHeaders.USER_AGENT);
        if (StringUtils.isEmpty(userAgentFromHeader)) {
            return false;
        }
        if (userAgentsForOci == null) {
            userAgentsForOci = getListFromConstantValue(ConstantValues.ociAcceptedUserAgentsList);
        }
        return userAgentsForOci.stream().anyMatch(acceptedAgents -> acceptedAgents.equals("*") ||
                userAgentFromHeader.startsWith(acceptedAgents));
    }

    @Override
    public boolean shouldVerifyBlobChecksumBeforeCopy() {
        return SHOULD_VERIFY_BLOB_CHECKSUM_BEFORE_COPY;
    }

    @Override
    public void syncTagsIndex(String repoKey, String dockerImage) {
        // This context is passed into the work item, so the tag sync runs with this object's
        // settings and services.
        TagsListIndexWorkItem workItem = new TagsListIndexWorkItem(repoKey, dockerImage, this, false);
        getDockerService().executeSyncTagsListIndex(workItem);
    }

    @Override
    public void syncReferrersIndex(String repoKey, String dockerImage) {
        // Built the same way as the tags sync, but executed through the referrers index path of
        // DockerService.
        ReferrersIndexWorkItem workItem = new ReferrersIndexWorkItem(repoKey, dockerImage, this, false);
        getDockerService().executeSyncReferrersIndex(workItem);
    }

    @Override
    public boolean paginationLastEntryAsInt() {
        return ConstantValues.dockerPaginationLastEntryAsIntEnabled.getBoolean();
    }

    @Override
    public DockerSearcher getDockerSearcher() {
        // A new searcher bound to the context repository key is built on every call, including
        // each getAllListManifestsInRepo call.
        return new DockerArtifactoryService(this, repoPath.getRepoKey());
    }

    @Override
    public void invalidateThreadLocalCache(String repoName) {
        ReposItemsThreadLocalCacheService.invalidateCache(repoName);
    }

    @Override
    public boolean isListOfListSupported() {
        return ConstantValues.dockerIsListOfListManifestSupported.getBoolean();
    }

    @Override
    public boolean isReferrersApiEnabled() {
        return ConstantValues.ociReferrersApiEnabled.getBoolean();
    }

    @Override
    @Nonnull
    public List<String> getDockerOrphanLayersCleanupExcludeExtensionList() {
        // Parsed once per instance on first use. A blank constant yields an empty list, never
        // null.
        if (dockerOrphanLayersCleanupExcludeExtensionList == null) {
            dockerOrphanLayersCleanupExcludeExtensionList = getListFromConstantValue(ConstantValues.dockerOrphanLayersCleanupExcludeExtensionList);
        }
        return dockerOrphanLayersCleanupExcludeExtensionList;
    }

    @Override
    @Nonnull
    public String getDockerCatalogFilePath() {
        return DockerUtil.getCatalogFilePath(repoPath.getRepoKey()).getPath();
    }

    @Override
    @Nonnull
    public String getDockerTagsListFilePath(String imageName) {
        return DockerUtil.getTagsListFilePath(repoPath.getRepoKey(), imageName).getPath();
    }

    @Override
    public void logOciSummeryBackofficeMetrics(String repoKey, OciSummeryBackofficeMetricsInfo ociMetricInfo, String metricSuffixName) {
        try {
            // The caller's metrics object is changed here: repository type and package type are
            // filled in before logging. Any failure, including an unknown repository key, is
            // logged as a warning with only its message and never reaches the caller.
            RepositoryService repoService = ContextHelper.get().beanForType(RepositoryService.class);
            OciBackofficeMetricsLogger ociLogger = ContextHelper.get().beanForType(OciBackofficeMetricsLogger.class);
            RepoConfig repoConfig = repoService.repoConfigByKey(repoKey);
            ociMetricInfo.setRepoType(repoConfig.getRepoType().typeName());
            ociMetricInfo.setPackageType(repoConfig.getPackageType().getType());
            ociLogger.logOciMetric(metricSuffixName, ociMetricInfo);
        } catch (Exception e) {
            log.warn("Failed to log OCI metrics for repo '{}': {}", repoKey, e.getMessage());
        }
    }

    /**
     * StringUtils.split drops empty tokens, normalizeSpace trims and collapses whitespace, and
     * empty results are filtered out. For example, " a ,, b  c " gives ["a", "b c"]. The result of
     * toList is unmodifiable.
     */
    private List<String> getListFromConstantValue(ConstantValues constantValues) {
        String values = constantValues.getString();
        if (StringUtils.isBlank(values)) {
            return List.of();
        }
        return Arrays.stream(StringUtils.split(values, ','))
                .map(StringUtils::normalizeSpace)
                .filter(StringUtils::isNotEmpty)
                .toList();
    }

    @Override
    public boolean shouldFilterDigestsFromTagsList() {
        return ConstantValues.dockerFilterDigestsFromTagsListEnabled.getBoolean();
    }

    @Override
    public boolean isHeadManifestEnabled() {
        return ConstantValues.dockerHeadManifestEnabled.getBoolean();
    }

    /**
     * For tokens with scope, we don't perform permission heuristic or evaluation
     */
    private boolean isScopedToken() {
        // True only when the skip flag is on and the current authentication is an access token
        // with a non-empty scope. Any other authentication type gives false.
        if (ConstantValues.dockerSkipHeuristicOnScopedTokens.getBoolean() && AuthenticationHelper.getAuthentication() instanceof AccessTokenAuthentication token) {
            return !CollectionUtils.isEmpty(token.getAccessToken().getScope());
        }
        return false;
    }

    /**
     * Package-private so tests can call it directly. A scoped token gets only the requested
     * repository, with no ranking and no permission lookup in this method.
     */
    List<String> getDockerReadableReposList(String repoKey) {
        AuthorizationService authService = ContextHelper.get().beanForType(AuthorizationService.class);
        if (isScopedToken()) {
            return Lists.newArrayList(repoKey);
        }
        RepositoryService repoService = ContextHelper.get().beanForType(RepositoryService.class);
        List<String> dockerRepoKeys = findDockerRepositoriesWithReadAccess(authService, repoService);
        // When nothing is readable, the empty list is returned without adding repoKey, so findBlob
        // stops before the global search. The debug message is logged only if the requested
        // repository exists.
        if (dockerRepoKeys.isEmpty()) {
            RepoConfig repoConfig = repoService.getRepoConfigByKey(repoKey);
            if (repoConfig != null) {
                log.debug("No {} repositories with read permission for the current user. Can't search for blob.",
                        repoConfig.getPackageType().getType());
            }
            return dockerRepoKeys;
        }

        // The requested repo is forced to the head so it is searched first. When it is missing
        // and the list is full, the last entry is dropped so the list stays at most
        // READABLE_DOCKER_REPOSITORIES_LIMIT long. For example, with a limit of 3 and [a, b, c],
        // request "x" gives [x, a, b]. The list from findDockerRepositoriesWithReadAccess is a
        // mutable subList, so removeLast and addFirst write through to it.
        if (!dockerRepoKeys.contains(repoKey)) {
            // The provided repository key is placed at the head of the "dockerRepoKeys" list so it is the
            // 1st repository to be checked for the requested resource.
            if (dockerRepoKeys.size() >= READABLE_DOCKER_REPOSITORIES_LIMIT) {
                dockerRepoKeys.removeLast();
            }
            dockerRepoKeys.addFirst(repoKey);
        }
        return dockerRepoKeys;
    }

    @Nullable
    private Artifact getBlobFromRepositoriesList(String digestFileName, DockerSearchBlobPolicy searchPolicy,
            List<String> dockerRepoKeys) {
        AuthorizationService authService = ContextHelper.get().beanForType(AuthorizationService.class);
        RepositoryService repoService = ContextHelper.get().beanForType(RepositoryService.class);

        Artifact blob;
        // Policy choice: SHA_256 always searches by checksum. EITHER searches by checksum when the
        // filename flag is off and by node name when it is on. NODE_NAME always searches by node
        // name. Any other value, null included, because the == checks fail, throws
        // IllegalStateException.
        boolean searchByFilenameEnabled = ConstantValues.dockerSearchBlobByFilenameEnabled.getBoolean();
        if (DockerSearchBlobPolicy.SHA_256 == searchPolicy
                || DockerSearchBlobPolicy.EITHER == searchPolicy && !searchByFilenameEnabled) {
            log.trace("Search Blob {} by sha256", digestFileName);
            blob = searchBySha256(digestFileName, authService, repoService, dockerRepoKeys);
        } else if (DockerSearchBlobPolicy.NODE_NAME == searchPolicy
                   || DockerSearchBlobPolicy.EITHER == searchPolicy) {
            log.trace("Search Blob {} by node name", digestFileName);
            blob = searchByNodeName(digestFileName, authService, repoService, dockerRepoKeys);
        } else {
            throw new IllegalStateException("Unsupported search policy");
        }
        return blob;
    }

    /**
     * Overridable clock, so tests can control the durations recorded by
     * reportToFindBlobTimerMetric.
     */
    @VisibleForTesting
    long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Set<Artifact> findManifestParentsInRepo(String repoKey, String dockerRepo, String sourceManifestSha2) {

        // An empty result returns before a DockerManifestCacher is built, so no cache is
        // initialised or finalised in that case.
        Set<Artifact> allListManifestsInRepo = getAllListManifestsInRepo(repoKey, dockerRepo);
        if (allListManifestsInRepo.isEmpty()) {
            log.debug("No list manifests found in the repository: '{}'", dockerRepo);
            return Set.of();
        }

        DockerManifestCacher manifestCacher = new DockerManifestCacher(
                repoKey,
                dockerRepo,
                ContextHelper.get().beanForType(InternalRepositoryService.class),
                meterRegistry
        );
        // init must run before getManifestsChildren is called in the filter below.
        manifestCacher.init();

        Set<Artifact> filteredManifests = allListManifestsInRepo.stream()
                .filter(artifact -> isManifestShaIncludedInListManifest(artifact, sourceManifestSha2, manifestCacher))
                .collect(Collectors.toSet());

        // After filtering, finalizeCache receives the sha256 of every list manifest in the
        // repository, not only the matching ones.
        log.debug("Found {} parents manifests in the list manifest for sha256: {}", filteredManifests.size(), sourceManifestSha2);

        // Update the cache with the new manifests.
        manifestCacher.finalizeCache(allListManifestsInRepo.stream().map(Artifact::getSha256).toList());

        return filteredManifests;
    }

    private Set<Artifact> getAllListManifestsInRepo(String repoKey, String dockerRepo) {
        // Uses a fresh searcher from getDockerSearcher, bound to the context repository key, while
        // repoKey and dockerRepo are passed as arguments.
        Set<Artifact> allListManifests = getDockerSearcher().getManifests(repoKey, dockerRepo, false, true);
        log.debug("Found {} list manifests in dockerRepo: '{}'", allListManifests.size(), dockerRepo);
        return allListManifests;
    }

    private boolean isManifestShaIncludedInListManifest(Artifact listManifestArtifact, String manifestDigest,
            DockerManifestCacher manifestCacher) {
        // extract manifests from the list manifest
        List<String> children = manifestCacher.getManifestsChildren(listManifestArtifact.getSha256(), listManifestArtifact.getPath());

        // Check if any of the children matches the source manifest
        return children.stream().anyMatch(child -> child.equals(manifestDigest));
    }

    @Nullable
    public byte[] downloadManifestContent(String repoKey, String manifestPath) {
        DownloadService downloadService = ContextHelper.get().beanForType(DownloadService.class);
        DockerManifestResponse response = new DockerManifestResponse();
        InternalArtifactoryRequest request = DockerUtil.createInternalArtifactoryRequest(
                RepoPathFactory.create(repoKey, manifestPath),
                null, true, true);
        try {
            downloadService.process(request, response);
            if (!HttpUtils.isSuccessfulResponseCode(response.getStatus())) {
                return null;
            }
            return response.getResultAsByteArray();
        } catch (Exception e) {
            log.debug("Failed to download manifest content from path: {}/{}. Error: {}", repoKey, manifestPath, e.getMessage());
        }
        return null;
    }
}
