/*
 * Maintains Docker and OCI repository data: it cleans upload folders, migrates between
 * repositories, promotes images, and builds three index files (catalog, tags list and referrers).
 * Each index can be built from scratch or updated incrementally. A from-scratch build queries AQL
 * or the work item's searcher, serializes the result, and saves it with saveFileInternal. An
 * incremental update asks a handler to load the existing index file, applies each queued event to
 * that in-memory model, and writes it back once. The constructor creates a one-permit migration
 * semaphore and two caches, and every call on this instance shares them. Some calls go through the
 * DockerService bean fetched from the context rather than through this instance.
 */
package org.talleto.addon.docker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.docker.event.DockerIncrementalIndexBaseHandler;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.event.DockerQueueDetails;
import org.talleto.addon.docker.event.DockerQueueEventException;
import org.talleto.addon.docker.event.catalog.DockerIncrementalIndexCatalogHandler;
import org.talleto.addon.docker.event.referrers.OciIncrementalIndexReferrersHandler;
import org.talleto.addon.docker.event.tags.DockerIncrementalIndexTagsListHandler;
import org.talleto.addon.docker.indexer.CatalogIndexWorkItem;
import org.talleto.addon.docker.indexer.ReferrersIndexWorkItem;
import org.talleto.addon.docker.indexer.TagsListIndexWorkItem;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.rest.v2.promotion.DockerV2PromoterFactory;
import org.talleto.addon.docker.util.cache.DockerArtifactCache;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.util.PerfTimer;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.JsonUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.model.CatalogIndex;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.util.cache.DockerCache;
import org.jfrog.repomd.docker.v2.migration.DockerMigration;
import org.jfrog.repomd.docker.v2.migration.DockerMigrator;
import org.jfrog.repomd.docker.v2.migration.DockerSigningUtils;
import org.jfrog.repomd.docker.v2.rest.handler.OciReferrersHandler;
import org.jfrog.repomd.docker.v2.rest.handler.OciReferrersHandler.OciReferrerItem;
import org.jfrog.repomd.docker.v2.rest.handler.OciReferrersHandler.OciReferrersDescriptor;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-request state; the semaphore and the two caches created in the constructor live as
 * long as this instance.
 */
public class DockerServiceImpl implements DockerService {
    private static final Logger log = LoggerFactory.getLogger(DockerServiceImpl.class);
    private final InternalRepositoryService repositoryService;
    private final AqlService aqlService;
    /**
     * Holds one permit. requestAsyncMigration takes it without blocking, and executeAsyncMigration
     * gives it back, so at most one migration holds it at a time.
     */
    private final Semaphore migrationSemaphore;
    private final DockerBlobsRepoPathCache blobsRepoPathCache;
    private final DockerArtifactCache dockerArtifactCache;
    private final AddonsManager addonsManager;
    /**
     * Static so the static helpers below (the JSONL writer and the descriptor reader) use the same
     * mapper as the instance methods.
     */
    private final static ObjectMapper objectMapper = DockerUtils.getObjectMapper();
    private final MeterRegistry meterRegistry;
    private final SecurityService securityService;

    @Autowired
    public DockerServiceImpl(InternalRepositoryService repositoryService, AuthorizationService authService,
                             SecurityService securityService,
                             AqlService aqlService, AddonsManager addonsManager, MeterRegistry meterRegistry) {
        // Both caches are built here rather than injected, so each service instance has its own.
        this.migrationSemaphore = new Semaphore(1);
        this.blobsRepoPathCache = new DockerBlobsRepoPathCache();
        this.repositoryService = repositoryService;
        this.aqlService = aqlService;
        // authService is used only to build this cache and is not kept as a field; getDockerCache
        // hands this object out.
        this.dockerArtifactCache = new DockerArtifactCache(authService, securityService, repositoryService);
        this.addonsManager = addonsManager;
        this.meterRegistry = meterRegistry;
        this.securityService = securityService;
    }

    @Override
    public void cleanupAsync(String repoId, String uploadsPath) {
        // Calls cleanup on the bean from the context instead of on this instance, so whatever the
        // container wraps around that bean applies; the returned count is dropped.
        getTransactionalMe().cleanup(repoId, uploadsPath);
    }

    @Override
    public int cleanup(String repoKey, String uploadsPath) {
        // Returns the count from cleanTempFolder, which is 0 both when nothing was cleaned and
        // when cleaning failed.
        return cleanTempFolder(repoKey, uploadsPath);
    }

    private int cleanTempFolder(String repoKey, String uploadsPath) {
        // The uploads path is resolved inside the given repo, and the cleaner runs on that single
        // folder path.
        RepoPath repoPath = RepoPathFactory.create(repoKey, uploadsPath);
        try {
            // A new cleaner is built on each call and run as the system user.
            return securityService.callAsSystem(() -> new DockerV2UploadsCleaner(repositoryService,
                    aqlService, meterRegistry).clean(repoPath));
        } catch (Exception e) {
            // Any exception from the cleaner is logged and swallowed here, so callers never see a
            // cleanup failure.
            log.error("Failed to clean docker uploads folder for repo: {}, uploads path: {}", repoKey, uploadsPath, e);
            return 0;
        }
    }

    @Override
    public void requestAsyncMigration(DockerArtifactoryService fromRepo, DockerArtifactoryService toRepo,
                                      DockerMigration migration) {
        // tryAcquire does not wait: if a migration already holds the permit, this request is
        // logged at debug level and dropped, not queued.
        if (!migrationSemaphore.tryAcquire()) {
            log.debug("Received docker migration request, but a migration process is already running.");
            return;
        }
        // The migration runs through the bean from the context, and executeAsyncMigration on that
        // bean releases the permit taken above.
        DockerService dockerService = ContextHelper.get().beanForType(DockerService.class);
        dockerService.executeAsyncMigration(fromRepo, toRepo, migration);
    }

    @Override
    public void executeAsyncMigration(DockerArtifactoryService fromRepo, DockerArtifactoryService toRepo,
                                      DockerMigration migration) {
        try {
            // A fresh signing key pair is generated for every migration run.
            new DockerMigrator(fromRepo, toRepo).migrate(migration, createDockerKey());
        } finally {
            // Releasing the permit in finally means a migration that throws still frees the slot
            // for the next request.
            migrationSemaphore.release();
        }
    }

    @Override
    public void executeAsyncCatalogIndexFromScratch(CatalogIndexWorkItem workItem) {
        // The async and sync entry points differ only in their log text; both run the same
        // from-scratch flow.
        log.debug("Executing catalog indexing asynchronously on repo: {}", workItem.getRepoKey());
        executeCatalogIndexFromScratch(workItem);
    }

    @Override
    public void executeSyncCatalogIndexFromScratch(CatalogIndexWorkItem workItem) {
        log.debug("Executing catalog indexing on repo: {}", workItem.getRepoKey());
        executeCatalogIndexFromScratch(workItem);
    }

    @Override
    public void executeCatalogIncrementalIndex(String repoKey, List<DockerIndexEvent> dockerIndexEvents) {
        // The catalog handler is keyed only by repo, unlike the tags and referrers handlers, which
        // also take an image name.
        executeIncrementalIndex(new DockerIncrementalIndexCatalogHandler(repoKey), dockerIndexEvents);
    }

    @NonNull
    private TreeSet<String> getDockerManifests(String repoId) {
        RepoPath repoPath = RepoPathFactory.create(repoId);
        AqlApiItem aql = AqlApiItem.createWithEmptyResults();
        aql.filter(AqlApiItem.and(AqlApiItem.repo().equal(repoPath.getRepoKey()),
                AqlApiItem.name().equal("manifest.json")));
        // AQL is not asked to deduplicate; the TreeSet below sorts the paths and collapses any
        // repeats.
        aql.distinct(false);
        aql.include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name());
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(aql);
        return result.getResults().stream()
                .map(AqlUtils::fromAql)
                .map(RepoPath::getPath)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public KeyPair createDockerKey() {
        // Generates a new key pair on each call; nothing is cached.
        return DockerSigningUtils.createKeyPair();
    }

    @Override
    public DockerCache getDockerCache() {
        return dockerArtifactCache;
    }

    @Override
    public DockerBlobsRepoPathCache getBlobsRepoPathCache() {
        return blobsRepoPathCache;
    }

    @Override
    public void dockerV2promote(String repoKey, DockerV2Promotion promotion) {
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        // A promoter is chosen per call from the repo key and promotion request, with the HA addon
        // looked up from the addons manager each time.
        DockerV2PromoterFactory.getV2Promoter(repoKey, promotion, haAddon, meterRegistry).promote();
    }

    /**
     * Execute catalog indexing from scratch if needed
     */
    private void executeCatalogIndexFromScratch(CatalogIndexWorkItem workItem) {
        // The catalog file path comes from the repo key alone, so there is one catalog file per
        // repo.
        String repoKey = workItem.getRepoKey();
        RepoPath catalogFilePath = DockerUtil.getCatalogFilePath(repoKey);
        // Unless the work item forces recalculation, an existing catalog file ends the flow; a
        // forced item always rebuilds and overwrites it.
        if (!workItem.isForceCalculation() && repositoryService.exists(catalogFilePath)) {
            log.info("Catalog file already exists in '{}', skipping catalog calculation flow", catalogFilePath);
            return;
        }
        boolean isIncrementalIndexEnabled = ConstantValues.dockerCatalogIncrementalIndexEnabled.getBoolean();
        // When incremental indexing is on, the repo's catalog queue is reset before the full
        // rebuild; when it is off, the queue is not touched.
        if (isIncrementalIndexEnabled) {
            QueueService queueService = ContextHelper.get().beanForType(QueueService.class);
            queueService.resetQueueIfExist(repoKey, QueueCursorType.INCREMENTAL_INDEX,
                    DockerQueueDetails.DockerQueueType.CATALOG.getDisplayName());
        }
        try {
            PerfTimer timer = new PerfTimer();

            TreeSet<String> manifests = getDockerManifests(repoKey);
            log.debug("Found {} manifests in repo {}", manifests.size(), repoKey);

            // Drops manifests the repo's path acceptance rules reject. For example, if 10 are
            // found and 8 are accepted, the next log reports 2 filtered.
            TreeSet<String> filteredManifests = filterByRepoPathAcceptance(manifests, repoKey);
            log.debug("{} manifests have been filtered due to include/exclude pattern",
                    manifests.size() - filteredManifests.size());

            saveCatalogFile(repoKey, filteredManifests);

            timer.stop();
            log.debug("Finished catalog index calculation from scratch for repo '{}' in {}", repoKey, timer);
        } catch (IOException | RepoRejectException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to index catalog", e);
        }
    }

    /**
     * Serializes the whole catalog into memory with the shared mapper and saves it in one call to
     * the repo's catalog file path.
     */
    private void saveCatalogFile(String repoKey, TreeSet<String> manifests) throws IOException, RepoRejectException {
        log.debug("Writing catalog file for repo {} with {} entries", repoKey, manifests.size());
        CatalogIndex catalogIndex = new CatalogIndex(manifests);
        try (ByteArrayInputStream catalogIndexInputStream =
                     new ByteArrayInputStream(objectMapper.writeValueAsBytes(catalogIndex))) {
            RepoPath catalogFilePath = DockerUtil.getCatalogFilePath(repoKey);
            repositoryService.saveFileInternal(catalogFilePath, catalogIndexInputStream);
        }
    }

    /**
     * Each manifest path is checked as repoKey + "/" + path. For example, repo "docker-local" and
     * "app/1.0/manifest.json" are checked as "docker-local/app/1.0/manifest.json". Collecting into
     * a TreeSet keeps the sorted order.
     */
    private TreeSet<String> filterByRepoPathAcceptance(TreeSet<String> manifestPaths, String repoKey) {
        return manifestPaths.stream().filter(manifest -> repositoryService.isLocalFederatedOrCachedRepoPathAccepted(
                        RepoPathFactory.create(repoKey + "/" + manifest))).
                collect(Collectors.toCollection(Sets::newTreeSet));
    }

    /**
     * Builds the tags list file for a single image. The repo key and the image path both come from
     * the work item's image RepoPath.
     */
    private void executeTagsListIndexFromScratch(TagsListIndexWorkItem workItem) {
        RepoPath dockerImageRepoPath = workItem.getDockerImageRepoPath();
        String repoKey = dockerImageRepoPath.getRepoKey();
        String dockerRepo = dockerImageRepoPath.getPath();

        RepoPath tagsFileRepoPath = DockerUtil.getTagsListFilePath(repoKey, dockerRepo);
        // The same skip rule as the catalog applies: an existing file ends the flow unless
        // recalculation is forced.
        if (!workItem.isForceCalculation() && repositoryService.exists(tagsFileRepoPath)) {
            log.info("Tags cache file already exists in '{}', skipping tags calculation flow", tagsFileRepoPath);
            return;
        }
        // A global flag decides whether digest entries are filtered out of the tags read from the
        // database.
        boolean shouldFilterDigestsFromTags = ConstantValues.dockerFilterDigestsFromTagsListEnabled.getBoolean();

        // Tags come from the database through the work item's searcher, not from the existing tags
        // file.
        TagsResponse tagsResponse = DockerUtils.getTagsResponseFromDb(repoKey, dockerRepo,
                workItem.getDockerPackageWorkContext().getDockerSearcher(), shouldFilterDigestsFromTags);
        try (ByteArrayInputStream tagsListIndexInputStream =
                     new ByteArrayInputStream(JsonUtils.getInstance().valueToString(tagsResponse).getBytes())) {
            repositoryService.saveFileInternal(tagsFileRepoPath, tagsListIndexInputStream);
        } catch (Exception e) {
            String errorMsg = "Failed to write tags cache file: " + tagsFileRepoPath + "with error";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
    }

    /**
     * This is the main flow of calculating the referrers index file from scratch.
     */
    private void executeReferrersIndexFromScratch(ReferrersIndexWorkItem workItem) {
        // Builds the referrers index for a single image from every manifest the searcher returns
        // for it.
        RepoPath dockerImageRepoPath = workItem.getDockerImageRepoPath();
        String repoKey = dockerImageRepoPath.getRepoKey();
        String dockerRepo = dockerImageRepoPath.getPath();

        RepoPath referrersFileRepoPath = RepoPathFactory.create(repoKey, DockerUtils.getReferrersIndexFilePath(dockerRepo)
);
        // The same skip rule applies: an existing referrers file is kept unless recalculation is
        // forced.
        if (!workItem.isForceCalculation() && repositoryService.exists(referrersFileRepoPath)) {
            log.info("Referrers index file already exists in '{}', skipping calculation flow", referrersFileRepoPath);
            return;
        }

        Set<Artifact> manifests = workItem.getDockerPackageWorkContext().getDockerSearcher().getManifests(repoKey,
                                                                                                         dockerRepo, true, true);
        log.debug("Found {} manifests in repo {}", manifests.size(), repoKey);

        // The grouping by subject digest is done eagerly inside getOciReferrerItem; only the
        // conversion to items is lazy.
        Stream<OciReferrersHandler.OciReferrerItem> referrersMetaData = getOciReferrerItem(repositoryService, manifests);
        long bytesWritten = writeStreamToFileInJsonLFormat(repositoryService, referrersFileRepoPath, referrersMetaData);
        // The writer returns -1 when saving fails, so this log appears only on success. An image
        // with no referrers still gets a saved empty file and logs 0 bytes.
        if (bytesWritten >= 0) {
            log.info("Wrote {} bytes to referrers index file: {}", bytesWritten, referrersFileRepoPath);
        }
    }

    /**
     * Writes a stream of referrer objects to a file in JSON Lines (JSONL) format.
     * Each object in the stream is serialized to JSON and written as a separate line.
     */
    public static long writeStreamToFileInJsonLFormat(InternalRepositoryService repositoryService, RepoPath filePath,
            Stream<OciReferrersHandler.OciReferrerItem> streamData) {
        // The counter sits in a one-element array because lambdas can only capture effectively
        // final locals. It counts the UTF-8 bytes written, the size passed to saveFileInternal.
        long[] totalBytesWritten = new long[1]; // Using array to allow modification inside lambda
        // The whole JSONL output is held in memory and saved in a single call after the stream is
        // consumed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Write each referrer as a JSON line
        streamData.forEach(referrer -> {
            try {
                String jsonString = objectMapper.writeValueAsString(referrer);
                byte[] jsonBytes = jsonString.getBytes(StandardCharsets.UTF_8);
                log.trace("Writing referrer: {}, bytes {}", jsonString, jsonBytes.length);
                outputStream.write(jsonBytes);
                outputStream.write("\n".getBytes());
                // Each line adds its JSON byte length plus one for the newline. For example, a
                // 120-byte JSON object adds 121. A referrer that fails to serialize is logged and
                // skipped, and the rest of the stream still goes out.
                totalBytesWritten[0] += (jsonBytes.length + 1); // +1 for newline character

            } catch (Exception e) {
                ExceptionLogUtils.debugOrError(log, "Couldn't write object to stream. " +
                        (referrer != null ? "Referrer subject : " + referrer.getSubject() : ""), e);
            }
        });
        // Save the aggregated data to file
        if (totalBytesWritten[0] >= 0) {
            try (InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
                // The byte total is passed along as the content length; it matches the buffer size
                // because only lines written in full are counted. For example, two referrers of
                // 120 and 80 bytes give 202.
                repositoryService.saveFileInternal(filePath, inputStream, totalBytesWritten[0]);
            } catch (RepoRejectException | IOException e) {
                ExceptionLogUtils.debugOrError(log, "Couldn't save file: " + filePath.getPath(), e);
                // Returning -1 tells a failed save apart from 0, which means an empty file was
                // saved.
                return -1;
            }
        }
        return totalBytesWritten[0];
    }


    /**
     * Aggregates referrers for each subject digest and creates a stream of OciReferrerItem objects.
     * Each OciReferrerItem contains a subject digest and its associated referrers.
     */
    private static Stream<OciReferrerItem> getOciReferrerItem(InternalRepositoryService repositoryService, Set<Artifact> manifests) {
        // Groups descriptors by subject digest. HashMap order is not defined, so the order of
        // lines in the file is not fixed.
        Map<String, Set<OciReferrersDescriptor>> allReferrers = new HashMap<>();

        // Process each manifest and build the referrers map
        manifests.stream()
                .map(artifact -> getOciReferrerDescriptorByPath(repositoryService, RepoPathFactory.create(artifact.toRepoPath())))
                .filter(Objects::nonNull)
                .filter(ociDescriptor -> ociDescriptor.getSubject() != null)
                .forEach(ociDescriptor -> fillReferrersMap(allReferrers, ociDescriptor));

        // Convert the map to a stream of OciReferrerItem
        return allReferrers.entrySet().stream()
                .map(entry -> new OciReferrerItem(entry.getKey(), entry.getValue()));
    }

    /**
     * Updates the referrers map by adding a new OCI descriptor to the set of referrers for a given subject digest.
     */
    private static void fillReferrersMap(Map<String, Set<OciReferrersDescriptor>> allReferrers, OciReferrersDescriptor ociDescriptor) {
        // The key is the "digest" entry of the subject map. For example, two signatures whose
        // subject digest is the same end up in one set under that key.
        Set<OciReferrersDescriptor> referrers = allReferrers.get(ociDescriptor.getSubject().get("digest"));
        if (referrers == null) {
            // The first descriptor for a digest creates its set; later ones join it, and
            // duplicates collapse as far as the descriptor's equality allows.
            Set<OciReferrersDescriptor> newReferrers = new HashSet<>();
            newReferrers.add(ociDescriptor);
            allReferrers.put((String) ociDescriptor.getSubject().get("digest"), newReferrers);
        } else {
            referrers.add(ociDescriptor);
        }
    }

    /**
     * Retrieves and processes an OCI referrer descriptor from a manifest file at the given path.
     * Returns null if the file is not found, not readable, or doesn't contain a subject.
     */
    @Nullable
    public static OciReferrersDescriptor getOciReferrerDescriptorByPath(InternalRepositoryService repositoryService, RepoPath manifestPath) {
        // A missing file is logged at error level and yields null; the caller filters it out.
        VfsFile<?> vfsFile = DockerUtil.getVfsFile(repositoryService, manifestPath);
        if (vfsFile == null) {
            log.error("Failed to get file for '{}', skipping the event", manifestPath);
            return null;
        }
        OciReferrersDescriptor manifestInfo = null;
        try {
            // A parse failure is logged and leaves manifestInfo null, so the method falls through
            // to the final null return.
            manifestInfo = objectMapper.readValue(vfsFile.getStream(), OciReferrersDescriptor.class);
        } catch (IOException e) {
            ExceptionLogUtils.debugOrWarn(log,
                    "Couldn't read manifest: " + manifestPath.getPath() + ", repo: " + manifestPath.getRepoKey(), e);
        }
        if (manifestInfo != null && manifestInfo.getSubject() != null) {
            // Digest and size come from the stored file, not from the manifest body. The digest is
            // "sha256:" followed by the file's SHA-256.
            manifestInfo.setDigest("sha256:" + vfsFile.getSha2());
            manifestInfo.setSize(vfsFile.length());
            // The tag is the parent folder's name; for example, "app/1.0/manifest.json" gives tag
            // "1.0".
            manifestInfo.setTag(manifestPath.getParent().getName());
            // Only files named exactly manifest.json get this fallback; for them, a missing
            // artifact type is filled from getConfigDigest().
            if (manifestInfo.getArtifactType() == null && "manifest.json".equals(manifestPath.getName())) {
                manifestInfo.setArtifactType(manifestInfo.getConfigDigest());
            }
            return manifestInfo;
        }
        log.debug("Skipping {}, no info or subject. path {} ", vfsFile.getSha2(), manifestPath);
        return null;
    }

    /**
     * Executing incremental index update for docker referrers index
     */
    @Override
    public void executeReferrersIncrementalIndex(String repoKey, String imageName, List<DockerIndexEvent> dockerIndexEvents) {
        // The referrers handler gets the repository service in addition to the repo and image,
        // unlike the tags and catalog handlers.
        executeIncrementalIndex(new OciIncrementalIndexReferrersHandler(repositoryService, repoKey, imageName),
                dockerIndexEvents);
    }

    /**
     * Executing incremental index update for docker tags index
     */
    @Override
    public void executeTagsListIncremental(String repoKey, String imageName, List<DockerIndexEvent> tagsListIndexEvents) {
        executeIncrementalIndex(new DockerIncrementalIndexTagsListHandler(repoKey, imageName), tagsListIndexEvents);
    }

    /**
     * Executing synchronous tags list index calculation from scratch
     */
    @Override
    public void executeSyncTagsListIndex(TagsListIndexWorkItem workItem) {
        // Sync and async tags entry points run the same from-scratch flow and differ only in their
        // log text.
        log.debug("Executing tags indexing on repo path: {}", workItem.getUniqueKey());
        executeTagsListIndexFromScratch(workItem);
    }

    /**
     * Executing asynchronous tags list index calculation from scratch
     */
    @Override
    public void executeAsyncTagsListIndex(TagsListIndexWorkItem workItem) {
        log.debug("Executing tags indexing asynchronously on repo path: {}", workItem.getUniqueKey());
        executeTagsListIndexFromScratch(workItem);
    }

    /**
     * Executing synchronous referrers index calculation from scratch
     */
    @Override
    public void executeSyncReferrersIndex(ReferrersIndexWorkItem workItem) {
        // Runs the same from-scratch referrers flow as any other caller; the work item decides
        // whether an existing file is rebuilt.
        log.debug("Executing Referrers indexing asynchronously on repo path: {}", workItem.getUniqueKey());
        executeReferrersIndexFromScratch(workItem);
    }


    /**
     * Check if one of the manifest files exists in the folder then this folder is a docker manifest folder
     */
    @Override
    public boolean isDockerManifestFolder(RepoPath folderRepoPath) {
        // True when the folder holds either manifest.json or list.manifest.json.
        return repositoryService.isFolderContainsArtifacts(folderRepoPath, "manifest.json", "list.manifest.json");
    }

    @Override
    public RepoDescriptor getRepoDescriptor(String repoKey) {
        // Returns null both for an unknown key and for any repo whose type is neither Docker nor
        // Distribution.
        RepoDescriptor descriptor = repositoryService.repoDescriptorByKey(repoKey);
        if (descriptor == null) {
            return null;
        }
        RepoType type = descriptor.getType();
        return type == RepoType.Docker || type == RepoType.Distribution ? descriptor : null;
    }

    /**
     * Executing incremental indexing for the dockerIndexEvents list
     */
    private <T> void executeIncrementalIndex(@Nonnull DockerIncrementalIndexBaseHandler<T> dockerIncrementalIndexBaseHandler,
                                             @Nonnull List<DockerIndexEvent> dockerIndexEvents) {
        // An empty event list returns before the index file is read.
        if (dockerIndexEvents.isEmpty()) {
            log.debug("No events to handle for incremental indexing in repo {}",
                    dockerIncrementalIndexBaseHandler.getRepoKey());
            return;
        }
        String repoKey = dockerIncrementalIndexBaseHandler.getRepoKey();
        String type = dockerIncrementalIndexBaseHandler.getType();
        RepoPath pathToFile = dockerIncrementalIndexBaseHandler.getPathToFile();

        log.debug("Handling '{}' events for {} incremental indexing in repo {}.",
                dockerIndexEvents.size(), type, repoKey);
        try {
            PerfTimer timer = new PerfTimer();

            log.debug("Trying to retrieve data from file {}", pathToFile);
            // The handler loads the existing index into memory; null means there is no file, and
            // incremental updates need one built from scratch first.
            T currentResults = dockerIncrementalIndexBaseHandler.getCurrentResultsFromIndex(repositoryService,
                    pathToFile);
            if (currentResults == null) {
                log.debug("{} file not exists in '{}', skipping incremental {} calculation", type, pathToFile, type);
                return;
            }
            log.debug("Found '{}' entries in {}",
                    dockerIncrementalIndexBaseHandler.getModelSize(currentResults), pathToFile);

            // Events are applied in list order to the same in-memory model, so a later event on a
            // path sees the effect of an earlier one. The result is written back once, after all
            // events.
            for (DockerIndexEvent indexEvent : dockerIndexEvents) {
                String eventType = indexEvent.getType().name().toLowerCase();
                log.debug("Handle '{}' event for path '{}'", eventType, indexEvent.getManifestRepoPath());
                dockerIncrementalIndexBaseHandler.handleEvent(indexEvent, currentResults);
            }
            log.debug("Save '{}' entries in '{}'",
                    dockerIncrementalIndexBaseHandler.getModelSize(currentResults), pathToFile);
            dockerIncrementalIndexBaseHandler.writeResultsToFile(repositoryService, pathToFile, currentResults);

            timer.stop();
            log.debug("Finished {} incremental index calculation for repo '{}' in {}", type, repoKey, timer);
        } catch (IOException | RepoRejectException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to index " + type, e);
            if (e instanceof IOException) {
                throw new DockerQueueEventException(e.getMessage());
            }
        }
    }

    /**
     * Returns the DockerService bean from the context, so a call made through it passes through
     * the container instead of going straight to this instance.
     */
    private DockerService getTransactionalMe() {
        return ContextHelper.get().beanForType(DockerService.class);
    }
}
