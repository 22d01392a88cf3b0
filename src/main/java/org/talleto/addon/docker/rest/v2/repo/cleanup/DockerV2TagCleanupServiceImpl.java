/*
 * Queues Docker V2 tags as they are deployed or overridden, and a periodic cleanup pass trims each
 * image back to its configured limits. handleDockerTagDeployed and handleDockerTagRetention only
 * record tags in two concurrent collections. cleanup, guarded by a one-permit semaphore, drains
 * them in a fixed order: unique-tag limits first, then tag retention, then removal of temporary
 * multi-arch list manifests. For the first two steps, AQL results are built into an ordered tree
 * of top-level manifests with their child manifests. The oldest top-level entries are deleted, and
 * a child is kept when another top-level list still references it. Deletions go through the
 * container's bean for the service, and totals are reported as Micrometer counters.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.common.ConstantValues;
import org.talleto.config.CentralConfigKey;
import org.talleto.fs.FileInfo;
import org.talleto.model.LocalConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.search.NodeSearcher;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the reloadable bean for the service interface and initialised after TaskService
 * and InternalRepositoryService, which init and checkIsDockerV2 use.
 */
@Service
@Reloadable(beanClass = DockerV2TagCleanupService.class,
        initAfter = {TaskService.class, InternalRepositoryService.class}, listenOn = CentralConfigKey.none)
public class DockerV2TagCleanupServiceImpl implements DockerV2TagCleanupService {
    private static final Logger log = LoggerFactory.getLogger(DockerV2TagCleanupServiceImpl.class);

    // Maps each deployed tag to its deploy time in epoch milliseconds. Deploying the same tag
    // again overwrites the time and restarts its quiet period. handleMaxTags removes entries once
    // their repository has been processed.
    private final ConcurrentMap<DockerTag, Long> deployedTags = new MapMaker().concurrencyLevel(50).makeMap();
    // Filled by handleDockerTagRetention and drained by handleRetention. Being a set, a tag
    // overridden several times between runs is processed once.
    private final Set<DockerTag> overriddenTags = Sets.newConcurrentHashSet();

    // A single permit lets at most one cleanup run at a time. A second caller gets no permit and
    // returns at once instead of waiting.
    private final Semaphore cleanupSemaphore = new Semaphore(1);

    private final AqlService aqlService;
    private final InternalRepositoryService repositoryService;
    private final TaskService taskService;
    // Read once when the instance is built, like isManifestCacherEnabled, so both flags keep that
    // value for the life of the instance.
    private final boolean dockerRetentionCleanSubManifests = ConstantValues.dockerRetentionCleanSubManifests.getBoolean();

    private final MeterRegistry meterRegistry;

    private static final String JOB_LABEL = "job";
    private static final String TOP_LEVEL_LABEL = "top.level";
    private static final String RETENTION_JOB = "retention";
    private static final String MAX_UNIQUE_TAGS_JOB = "unique.tags";
    private final boolean isManifestCacherEnabled = ConstantValues.dockerManifestsCacherEnabled.getBoolean();
    public static final String JFROG_TEMP_FOLDER = ".jfrog/temp";
    // The leading backslash escapes the dot of ".jfrog". matches() needs the whole folder path,
    // such as ".jfrog/temp/app/web/v1/sha256__abc". Group 1 is greedy and takes "app/web", the
    // image path, which may contain slashes. Group 2 takes "v1", the last segment before the
    // digest folder.
    private final Pattern tempListManifestPattern = Pattern.compile(String.join("",
            "\\", JFROG_TEMP_FOLDER, "/(.+)/([^/]+)/", "sha256__", "(\\w+)"));

    @Autowired
    public DockerV2TagCleanupServiceImpl(AqlService aqlService, InternalRepositoryService repositoryService,
            TaskService taskService, MeterRegistry meterRegistry) {
        this.aqlService = aqlService;
        this.repositoryService = repositoryService;
        this.taskService = taskService;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void handleDockerTagDeployed(DockerTag dockerTag) {
        // Throws IllegalArgumentException for an unknown or non-V2 repository, so such tags are
        // never queued.
        checkIsDockerV2(dockerTag);
        deployedTags.put(dockerTag, System.currentTimeMillis());
    }

    @Override
    public void cleanup() {
        // Non-blocking: if another cleanup holds the permit, this request is dropped and not
        // queued.
        if (!cleanupSemaphore.tryAcquire()) {
            log.debug("Cleanup already running, this request is ignored.");
            return;
        }
        try {
            doCleanup();
        } finally {
            // Released in finally so that an exception in any cleanup step does not block every
            // later run.
            cleanupSemaphore.release();
        }
    }

    private void doCleanup() {
        handleMaxTags();
        handleRetention();
        handleMultiArchOverrides();
    }

    // The flag is checked on every run, so turning it off stops this step at the next cleanup.
    private void handleMultiArchOverrides() {
        if (!ConstantValues.dockerCompleteManifestOverrideEnabled.getBoolean()) {
            return;
        }

        AqlEagerResult<AqlItem> result = getDeletionCandidates();
        log.debug("Found {} candidates for deletion", result.getSize());

        // Items whose folder does not fit the temp-folder pattern are dropped. Each remaining item
        // becomes a DockerTag carrying the item's own sha2 as its manifest property value. The
        // tags are grouped by (repo, image path), so each image gets one cacher.
        Map<AbstractMap.SimpleEntry<String, String>, List<DockerTag>> groupedByImage = result.getResults().stream()
                .map(item -> new AbstractMap.SimpleEntry<>(item, tempListManifestPattern.matcher(item.getPath())))
                .filter(entry -> entry.getValue().matches())
                .map(entry -> new DockerTag(entry.getKey().getRepo(), entry.getValue().group(1),
                        entry.getValue().group(2), true, entry.getKey().getSha2()))
                .collect(Collectors.groupingBy(tag -> new AbstractMap.SimpleEntry<>(tag.getRepoKey(), tag.getDockerImage())));

        groupedByImage.forEach((image, tags) -> {
            String repo = image.getKey();
            String dockerImage = image.getValue();
            // The cacher must be initialised before children are looked up, and it is finalised
            // once after every tag of the image has been handled.
            DockerManifestCacher cacher = new DockerManifestCacher(repo, dockerImage, repositoryService, meterRegistry);
            cacher.init();
            // Each iteration overwrites this, so finalizeCache gets the list returned for the last
            // tag. groupingBy never yields an empty group, so the value is never null by then.
            List<String> allListManifestSha2 = null;
            for (DockerTag dockerTag : tags) {
                String sha2 = dockerTag.getDockerManifestPropValue();
                String tag = dockerTag.getTag();
                // The children of the temporary list copy are removed first. The copy itself is
                // removed next, so it no longer shows up as a candidate on the following run.
                allListManifestSha2 = safeDeleteManifestArch(cacher, repositoryService, repo, dockerImage, tag, sha2);
                String tempManifestPath = getTempManifestPath(dockerImage, tag, sha2);
                repositoryService.undeploy(RepoPathFactory.create(repo, tempManifestPath));
            }
            cacher.finalizeCache(allListManifestSha2);
        });
    }

    private AqlEagerResult<AqlItem> getDeletionCandidates() {
        // No repository filter is applied, so temporary list manifests in every repository are
        // returned.
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.path().matches(JFROG_TEMP_FOLDER + "/*"));
        and.append(AqlApiItem.name().equal("list.manifest.json"));

        AqlApiItem query = AqlApiItem.create().filter(and)
                .include(AqlApiItem.path())
                .distinct(false);

        return aqlService.executeQueryEager(query);
    }

    // Lists the digests referenced by the temporary list copy. Each digest is undeployed only when
    // no stored list manifest of the image still references it. Returns the sha2 of each list
    // manifest found, for the caller to pass to the cacher's finalizeCache.
    public static List<String> safeDeleteManifestArch(DockerManifestCacher dockerManifestCacher,
            InternalRepositoryService repositoryService, String repoKey, String manifestPath, String tag, String sha2) {
        log.debug("Safe deleting tag: {}, in {}:{} with sha {}", tag, repoKey, manifestPath, sha2);
        // Looked up from the application context because this method is static and cannot use
        // injected fields.
        NodeSearcher nodeSearcher = ContextHelper.get().beanForType(NodeSearcher.class);
        Set<FileInfo> allListManifests = nodeSearcher.findManifests(repoKey, manifestPath, false, false, true);
        String imageLocation = getTempManifestPath(manifestPath, tag, sha2);
        List<String> deleteCandidatesDigests = dockerManifestCacher.getManifestsChildren(sha2, imageLocation);
        for (String manifestDigest : deleteCandidatesDigests) {
            log.trace("Checking if {} can be safely deleted", manifestDigest);
            if (!isFoundAnotherUsage(dockerManifestCacher, manifestDigest, allListManifests)) {
                // The child is addressed as a folder named by its digest under the image path,
                // e.g. image "app/web" and digest "d1" give "app/web/d1".
                String pathToFile = String.join("/", manifestPath, manifestDigest);
                log.trace("Deleting {}, digest {}", repoKey, manifestDigest);
                repositoryService.undeploy(RepoPathFactory.create(repoKey, pathToFile));
            }
        }
        return allListManifests.stream().map(RepoResourceInfo::getSha2).toList();
    }

    // Returns true on the first list manifest whose cached children include the digest. With an
    // empty set the result is false, so the caller deletes the child.
    public static boolean isFoundAnotherUsage(DockerManifestCacher dockerManifestCacher, String manifestDigest,
            Set<FileInfo> allManifests) {
        return allManifests.stream().anyMatch(artifact -> {
            List<String> children = dockerManifestCacher.getManifestsChildren(artifact.getSha2(),
                    artifact.getRepoPath().getPath());
            return children.contains(manifestDigest);
        });
    }

    /**
     * Creates a string path for a temporary Docker manifest file.
     *
     * @param manifestPath The path to the manifest within the repository from which list.manifest.json was copied
     * @param tag          The tag associated with the Docker image.
     * @param sha2         The SHA-256 hash of the Docker manifest.
     * @return A string representing the path to the temporary manifest file.
     */
    @Nonnull
    private static String getTempManifestPath(String manifestPath, String tag, String sha2) {
        // Example: ("app", "v1", "abc") gives ".jfrog/temp/app/v1/sha256__abc/list.manifest.json".
        // Its folder part has the shape that tempListManifestPattern matches.
        return String.join("/", JFROG_TEMP_FOLDER, manifestPath, tag,
                "sha256__" + sha2, "list.manifest.json");
    }

    // For each overridden tag, cleanupOverriddenImages deletes plain surplus replicas itself and
    // returns the list-manifest models still to delete. The tag is removed from the set only after
    // its deletions. If one throws, the exception leaves cleanup and that tag and all later ones
    // stay queued for the next run.
    private void handleRetention() {
        if (overriddenTags.isEmpty()) {
            log.debug("No tags were overridden recently");
            return;
        }

        // Removing elements while iterating is allowed on this concurrent set. Tags added during
        // the loop may or may not be seen in this pass.
        overriddenTags.forEach(tag -> {
            List<DockerCleanUpModel> deletionCandidates = cleanupOverriddenImages(tag);
            // Goes through the bean from the context instead of a self call on this, so any proxy
            // wrapped around the service also applies to the deletion.
            deletionCandidates.forEach(model -> getTransactionalMe().deleteDockerTag(model.getTag()));
            overriddenTags.remove(tag);
        });
    }

    private void handleMaxTags() {
        if (deployedTags.isEmpty()) {
            log.debug("No tags were deployed recently");
            return;
        }

        // Only repositories holding at least one tag older than the quiet period are chosen.
        Set<String> dockerReposToClean = getDockerReposToClean();
        log.debug("Found {} artifacts for cleanup", dockerReposToClean.size());

        for (String qualifiedDockerRepo : dockerReposToClean) {
            // Takes every queued tag of the repository, including tags deployed inside the quiet
            // period.
            Set<DockerTag> lastDeployedTags = getLastDeployedTags(qualifiedDockerRepo);
            log.debug("Found {} tags of artifact {} which were recently deployed", lastDeployedTags.size(),
                    qualifiedDockerRepo);
            // The tags leave the queue before the cleanup attempt. A failed repository is
            // therefore not retried unless one of its tags is deployed again.
            lastDeployedTags.forEach(deployedTags::remove);
            // Each repository is handled separately. A failure is logged and the loop goes on to
            // the next repository.
            try {
                handleMaxTagsInternal(lastDeployedTags);
            } catch (Exception e) {
                String errorMsg = "Unable to perform cleanup on " + qualifiedDockerRepo +
                        " because of the following: ";
                ExceptionLogUtils.debugOrError(log, errorMsg, e);
            }
        }
    }

    private void handleMaxTagsInternal(Set<DockerTag> lastDeployedTags) {
        // All tags in the set share one qualified repository, so any one of them identifies the
        // repository config.
        DockerTag sampleTag = lastDeployedTags.stream().findFirst().orElse(null);
        if (sampleTag == null) {
            log.debug("No tags were found for cleanup");
            return;
        }

        LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(sampleTag.getRepoKey());
        if (localConfig != null) {
            // A limit of zero or less makes cleanupDockerRepo return without deleting anything.
            int maxTags = getMaxTagsOn(localConfig);
            log.debug("Run cleanup on {} with max tags {}", localConfig.getKey(), maxTags);
            cleanupDockerRepo(lastDeployedTags, maxTags, true);
        }
    }

    private List<DockerCleanUpModel> cleanupOverriddenImages(DockerTag overriddenTag) {
        LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(overriddenTag.getRepoKey());
        // Retention of 1 or less disables this step, and an empty list is returned.
        if (localConfig != null && (getDockerConfiguration(localConfig).getDockerTagRetention() > 1)) {
            // Replicas of this tag name come from the AQL query sorted by modification time,
            // oldest first.
            List<DockerTag> orderedTagReplicas = getDockerRepoTags(overriddenTag);
            LinkedHashSet<DockerCleanUpModel> orderedTopLevelManifestsInRepo = null;
            // The replicas come oldest first, so the oldest surplus ones are deleted. Example: 5
            // replicas with retention 3 give 2 deletions. If there are fewer replicas than the
            // retention, the count is zero and nothing is deleted.
            int numOfTagsToDelete = Math.max(0, orderedTagReplicas.size() - getDockerConfiguration(localConfig)
                    .getDockerTagRetention());
            int totalDeletedSubManifests = 0;
            int totalSkippedSubManifests = 0;
            log.debug("Found {} overridden tags, need to delete {} tags", orderedTagReplicas.size(), numOfTagsToDelete);
            List<DockerCleanUpModel> allDeletionCandidates = new ArrayList<>();
            for (int i = 0; i < numOfTagsToDelete; i++) {
                DockerTag dockerTag = orderedTagReplicas.get(i);
                // Manifest lists are deleted through the child-aware tree only when sub-manifest
                // cleanup is enabled. Otherwise the tag is deleted directly in the else branch.
                if (dockerTag.isManifestList() && dockerRetentionCleanSubManifests) {
                    log.debug("Starting cleanup manifest list and it's children {} under {}", dockerTag.getTag(),
                            dockerTag.getQualifiedDockerRepository());
                    // The tree is built at most once per call and then reused. Models removed by
                    // earlier iterations stay removed, so they no longer count as parents.
                    orderedTopLevelManifestsInRepo = getDockerCleanUpModels(overriddenTag,
                            orderedTopLevelManifestsInRepo);
                    // Matching is by repository path. A null result means the list has no model in
                    // the tree, and nothing is deleted for it here.
                    DockerCleanUpModel dockerCleanModel = getCleanModelByTag(orderedTopLevelManifestsInRepo, dockerTag);
                    if (dockerCleanModel != null) {
                        List<DockerCleanUpModel> deletionCandidates =
                                safeDeleteListManifest(orderedTopLevelManifestsInRepo, dockerCleanModel);
                        // Example: a list with 3 children, one of them shared with another list,
                        // gives 3 candidates: 2 children plus the list itself. That makes 2
                        // deleted and 1 skipped.
                        int deletedSubManifests = deletionCandidates.size() - 1;
                        totalDeletedSubManifests += deletedSubManifests;
                        totalSkippedSubManifests += dockerCleanModel.getChildManifests().size() - deletedSubManifests;
                        allDeletionCandidates.addAll(deletionCandidates);
                    }
                } else {
                    log.debug("Starting cleanup manifest and its children {} under repo {}", dockerTag.getTag(),
                            dockerTag.getQualifiedDockerRepository());
                    // Plain manifests are deleted at once. List-manifest candidates are instead
                    // returned, and handleRetention deletes them.
                    getTransactionalMe().deleteDockerTag(dockerTag);
                }
            }
            // Reported on every run that passes the retention check, with zero increments when
            // nothing was deleted.
            reportCleanupJobResults(RETENTION_JOB, numOfTagsToDelete, totalDeletedSubManifests, totalSkippedSubManifests);
            log.debug("{} replications were deleted", numOfTagsToDelete);
            return allDeletionCandidates;
        }
        return Collections.emptyList();
    }

    private void reportCleanupJobResults(String job, int numOfTopLevelTagsDeleted, int totalDeletedSubManifests, int totalSkippedSubManifests) {
        updateTagsDeletedMetrics(job, true, numOfTopLevelTagsDeleted);
        updateTagsDeletedMetrics(job, false, totalDeletedSubManifests);
        updateSubTagsSkippedMetrics(job, totalSkippedSubManifests);
    }

    private void updateTagsDeletedMetrics(String job, boolean isTopLevel, int incrementValue) {
        // Registering a counter with the same name and tags returns the already registered
        // counter, so repeated runs add to one running total for each job and level.
        Counter.builder("docker.tags.deleted")
                .description("Total number of tags deleted due to cleanup jobs")
                .tags(JOB_LABEL, job, TOP_LEVEL_LABEL, isTopLevel ? "y" : "n")
                .register(meterRegistry)
                .increment(incrementValue);
    }

    private void updateSubTagsSkippedMetrics(String job, int incrementValue) {
        Counter.builder("docker.sub.tags.skipped")
                .description("Total sub-tags that were skipped for deletion during cleanup")
                .tag(JOB_LABEL, job)
                .register(meterRegistry)
                .increment(incrementValue);
    }

    private LinkedHashSet<DockerCleanUpModel> getDockerCleanUpModels(DockerTag overriddenTag,
            LinkedHashSet<DockerCleanUpModel> orderedTopLevelManifestsInRepo) {
        // Returns the tree already built in this retention pass, so the AQL queries run at most
        // once per overridden tag.
        if (orderedTopLevelManifestsInRepo != null) {
            return orderedTopLevelManifestsInRepo;
        }
        List<AqlItem> allManifestsAqlItems = new ArrayList<>();
        // A threshold of -1 means shouldSkipTreeBuild never skips, because a count is never below
        // -1. The item list is not used afterwards.
        return getDockerTopLevelManifests(overriddenTag.getRepoKey(), overriddenTag.getDockerImage(),
                false, -1, allManifestsAqlItems);
    }

    private static DockerConfiguration getDockerConfiguration(LocalConfig localConfig) {
        // The package-type config is mapped again on each call, so values are read from the
        // current LocalConfig object.
        return DockerPackageTypeConfigMapper.INSTANCE.map(
                localConfig.getPackageTypeConfig());
    }

    @Nullable
    private static DockerCleanUpModel getCleanModelByTag(LinkedHashSet<DockerCleanUpModel> orderedTopLevelManifestsInRepo,
            DockerTag dockerTag) {
        // Linear scan that returns the first model whose tag has the same repository path, or
        // null.
        return orderedTopLevelManifestsInRepo.stream()
                .filter(cleanUpModel -> cleanUpModel.getTag().toRepoPath().equals(dockerTag.toRepoPath()))
                .findFirst()
                .orElse(null);
    }

    private List<DockerCleanUpModel> safeDeleteListManifest(Collection<DockerCleanUpModel> orderedTopLevelManifestsInRepo,
            DockerCleanUpModel dockerCleanModel) {
        // Children are collected while the list is still in the set, so a child referenced only by
        // this list has exactly one parent. Removing the list first would leave such children with
        // no parent, and none would be deleted.
        List<DockerCleanUpModel> deletionCandidates = collectListManifestDockerTagsToDelete(dockerCleanModel,
                orderedTopLevelManifestsInRepo);
        // The list model is always appended last, after its children. Callers subtract 1 from the
        // size to count deleted sub-manifests.
        deletionCandidates.add(dockerCleanModel);
        // Removal changes the caller's set. Later parent checks then no longer see this list.
        orderedTopLevelManifestsInRepo.remove(dockerCleanModel);
        return deletionCandidates;
    }

    private Set<String> getDockerReposToClean() {
        long quietPeriodSecs = ConstantValues.dockerTagsCleanupQuietPeriodSecs.getLong();
        // Example: a quiet period of 60 s at time 1,000,000 ms gives 940,000. A tag deployed at
        // 950,000 waits, and one deployed at 930,000 qualifies.
        long applicableTime = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(quietPeriodSecs);
        if (log.isDebugEnabled()) {
            String lastDeployedTags = Joiner.on("\n").join(deployedTags.entrySet().stream()
                    .map(entry -> entry.getKey() + " : " + entry.getValue()).toList());
            log.debug("Looking for docker repositories to clean.\nApplicable time = {} " +
                    "(quiet period in secs: {})\nDeployed Tags:\n{}", applicableTime, quietPeriodSecs, lastDeployedTags);
        }
        return deployedTags.entrySet().stream()
                .filter(entry -> entry.getValue() < applicableTime)
                .map(entry -> entry.getKey().getQualifiedDockerRepository())
                .collect(Collectors.toSet());
    }

    private Set<DockerTag> getLastDeployedTags(String qualifiedDockerRepo) {
        // No time filter is applied, so every queued tag of the repository is returned.
        return deployedTags.keySet().stream()
                .filter(dockerTag -> qualifiedDockerRepo.equals(dockerTag.getQualifiedDockerRepository()))
                .collect(Collectors.toSet());
    }

    @Override
    public List<AqlItem> cleanupDockerRepo(Collection<DockerTag> lastDeployedTagsOfSameRepo, int numOfVersionsToKeep,
            boolean doDelete) {
        DockerTag sampleTag = lastDeployedTagsOfSameRepo.stream().findFirst().orElse(null);
        if (sampleTag == null) {
            return List.of();
        }
        LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(sampleTag.getRepoKey());
        // A zero or negative limit returns an empty list, so no tag is ever deleted for it.
        if (localConfig == null || numOfVersionsToKeep <= 0) {
            return List.of();
        }

        boolean isRetentionOn = getDockerConfiguration(localConfig).getDockerTagRetention() > 1;
        // Retention replicas take part in the count only when retention is above 1 and the
        // retention-deletion flag is on.
        boolean considerRetention = isRetentionOn && ConstantValues.dockerTagsCleanupDeleteRetentions.getBoolean();

        log.debug("Starting cleanup of tags in under {}", sampleTag.getQualifiedDockerRepository());
        // Filled by getDockerTopLevelManifests and reused at the end to map each model back to an
        // AQL item.
        List<AqlItem> allManifestsAqlItems = new ArrayList<>();
        LinkedHashSet<DockerCleanUpModel> orderedTopLevelManifestsInRepo =
                getDockerTopLevelManifests(sampleTag.getRepoKey(), sampleTag.getDockerImage(), considerRetention,
                        numOfVersionsToKeep, allManifestsAqlItems);
        // Empty when the image has fewer manifest.json files than the limit, or when no usable
        // manifest was found.
        if (orderedTopLevelManifestsInRepo.isEmpty()) {
            log.debug("Couldn't find relevant manifests in repo '{}' and image '{}'",
                    sampleTag.getRepoKey(), sampleTag.getDockerImage());
            return List.of();
        }

        List<DockerCleanUpModel> deletionCandidates = collectDeleteCandidates(orderedTopLevelManifestsInRepo,
                numOfVersionsToKeep, sampleTag);
        if (doDelete) {
            deletionCandidates.forEach(dockerTag -> getTransactionalMe().deleteDockerTag(dockerTag.getTag()));
        }
        return deletionCandidates.stream().map(cleanUpModel -> cleanUpModel.toAqlItem(allManifestsAqlItems)).toList();
    }

    private List<DockerCleanUpModel> collectDeleteCandidates(LinkedHashSet<DockerCleanUpModel> orderedTopManifests,
            int maxUniqueTags, DockerTag sampleTag) {
        int deletedTagCount = 0;
        int totalSubManifestsDeleted = 0;
        int totalSubManifestsSkipped = 0;
        List<DockerCleanUpModel> allDeletionCandidates = new ArrayList<>();
        // The set is ordered oldest first, and each pass removes its first element, so the loop
        // ends. Example: 7 top-level entries with a limit of 5 give 2 passes.
        while (orderedTopManifests.size() > maxUniqueTags) {
            DockerCleanUpModel oldestDockerTag = orderedTopManifests.getFirst();

            List<DockerCleanUpModel> deletionCandidates = safeDeleteListManifest(orderedTopManifests, oldestDockerTag);
            int deletedSubManifests = deletionCandidates.size() - 1; // minus the top level which is added always
            totalSubManifestsDeleted += deletedSubManifests;
            // possible that a manifest is a child of several parents so in that case we extract the number of skipped tags
            totalSubManifestsSkipped += oldestDockerTag.getChildManifests().size() - deletedSubManifests;
            deletedTagCount++;
            allDeletionCandidates.addAll(deletionCandidates);
        }
        reportCleanupJobResults(MAX_UNIQUE_TAGS_JOB, deletedTagCount, totalSubManifestsDeleted, totalSubManifestsSkipped);
        log.debug("Finished cleanup of tags under {}, deleted {} tags", sampleTag.getQualifiedDockerRepository(), deletedTagCount);
        return allDeletionCandidates;
    }

    private static int getMaxTagsOn(LocalConfig localConfig) {
        return getDockerConfiguration(localConfig).getMaxUniqueTags();
    }

    // Maps deployed tags to their models, both top-level and child, and replaces each child model
    // with every top-level list that contains it. Tags without a model are dropped.
    private Collection<DockerCleanUpModel> convertTagsToTopLevelManifests(Collection<DockerTag> lastDeployedTagsOfSameRepo,
            Collection<DockerCleanUpModel> allTopLevelManifests) {
        // Create a map for quick tag lookups.
        Map<DockerTag, DockerCleanUpModel> tagToManifest = createTagToManifestMap(allTopLevelManifests);

        // Convert deployed tags to top-level manifests.
        List<DockerCleanUpModel> manifestsMatchingTags = lastDeployedTagsOfSameRepo.stream()
                .map(tagToManifest::get)
                .filter(Objects::nonNull).toList();

        // Convert manifests to their corresponding parents (if any).
        return convertManifestsToTopLevelManifests(manifestsMatchingTags, allTopLevelManifests);
    }

    // Child tags map to the child model itself, not its parent. If a tag appears under several
    // manifests, the last put wins.
    private Map<DockerTag, DockerCleanUpModel> createTagToManifestMap(Collection<DockerCleanUpModel> allTopLevelManifests) {
        Map<DockerTag, DockerCleanUpModel> tagToManifest = new HashMap<>();
        for (DockerCleanUpModel manifest : allTopLevelManifests) {
            // Map both the top level tag
            tagToManifest.put(manifest.getTag(), manifest);
            // and its child manifests' tags to the top level tag tuple.
            if (CollectionUtils.isNotEmpty(manifest.getChildManifests())) {
                manifest.getChildManifests()
                        .forEach(childManifest -> tagToManifest.put(childManifest.getTag(), childManifest));
            }
        }
        return tagToManifest;
    }

    private Set<DockerCleanUpModel> convertManifestsToTopLevelManifests(List<DockerCleanUpModel> manifestsToConvert,
            Collection<DockerCleanUpModel> allTopLevelManifests) {
        // The result is a HashSet, so a parent reached through several of its children appears
        // once.
        return manifestsToConvert.stream()
                .flatMap(manifest -> {
                    Set<DockerCleanUpModel> parents = getParentManifestsIfExist(manifest, allTopLevelManifests);
                    // if parent doesn't exist then it's already a top-level manifest and we don't need to convert it.
                    return (CollectionUtils.isNotEmpty(parents) ? parents : Set.of(manifest)).stream();
                })
                .collect(Collectors.toCollection(HashSet::new));
    }

    // Scans every top-level manifest and returns all that contain the given model, compared with
    // equals. Returns an empty set, never null, when there are none.
    private Set<DockerCleanUpModel> getParentManifestsIfExist(DockerCleanUpModel manifest,
            Collection<DockerCleanUpModel> topLevelManifests) {
        Set<DockerCleanUpModel> parents = new HashSet<>();
        for (DockerCleanUpModel manifestIter : topLevelManifests) {
            if (manifestIter.getChildManifests().stream().anyMatch(manifest::equals)) {
                parents.add(manifestIter);
            }
        }
        return parents;
    }

    private List<DockerCleanUpModel> collectListManifestDockerTagsToDelete(DockerCleanUpModel dockerCleanUpModel,
            Collection<DockerCleanUpModel> topLevelManifests) {
        List<DockerCleanUpModel> deletionCandidates = new ArrayList<>();
        for (DockerCleanUpModel item : dockerCleanUpModel.getChildManifests()) {
            // Exactly one parent means only the list being deleted references the child. With two
            // or more the child is kept, and with zero (list not in the set) it is kept too.
            if (getParentManifestsIfExist(item, topLevelManifests).size() == 1) {
                log.debug("Deleting child tag '{}' of parent list.manifest '{}'",
                        item.getTag(), dockerCleanUpModel.getTag());
                deletionCandidates.add(item);
            } else {
                log.debug("The tag '{}' is a child of more than one parent, skipping deletion", item.getTag());
            }
        }
        return deletionCandidates;
    }

    private DockerV2TagCleanupService getTransactionalMe() {
        return ContextHelper.get().beanForType(DockerV2TagCleanupService.class);
    }

    // Returns every manifest of the image whose docker.manifest property equals the tag name,
    // oldest first. Results whose parsed image differs from the requested one are dropped.
    private List<DockerTag> getDockerRepoTags(DockerTag tag) {
        AqlApiItem query = buildDockerRepoTagsQuery(tag.getRepoKey(), tag.getDockerImage(), tag.getTag());
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        return result.getResults().stream()
                .map(DockerTag::fromAqlItem)
                .filter(dockerTag -> tag.getDockerImage().equals(dockerTag.getDockerImage()))
                .toList();
    }

    private LinkedHashSet<DockerCleanUpModel> getDockerTopLevelManifests(String repoKey, String dockerImage,
            boolean considerRetention, int maxTags, List<AqlItem> outAllManifestsAqlItems) {
        // Items are appended to the caller's list and stay there even when the tree build is
        // skipped.
        outAllManifestsAqlItems.addAll(considerRetention ?
                fetchAllManifestsConsiderRetentions(repoKey, dockerImage) :
                fetchAllManifests(repoKey, dockerImage));

        if (shouldSkipTreeBuild(outAllManifestsAqlItems, dockerImage, maxTags)) {
            return new LinkedHashSet<>();
        }

        Collection<DockerCleanUpModel> allDockerCleanUpModels =
                convertAqlItemsToDockerManifests(repoKey, outAllManifestsAqlItems, dockerImage);

        return filterOutChildManifests(allDockerCleanUpModels);
    }

    private boolean shouldSkipTreeBuild(List<AqlItem> allManifestsAqlItems, String dockerImage, int maxTagsThreshold) {
        // Only manifest.json files count, so list manifests add nothing. Example: 4 manifests with
        // a threshold of 5 skip the build.
        long numOfDifferentManifests = allManifestsAqlItems.stream().filter(item -> item.getName()
                .equals("manifest.json")).count();
        if (numOfDifferentManifests < maxTagsThreshold) {
            log.debug("Skipping reading {} for image {} cleanup, total number of manifests is less than the threshold {}",
                    numOfDifferentManifests, dockerImage, maxTagsThreshold);
            return true;
        }
        return false;
    }

    private Collection<DockerCleanUpModel> convertAqlItemsToDockerManifests(String repoKey,
            List<AqlItem> allManifestsAqlItems, String dockerImage) {
        // Keyed by the docker.manifest property value. Each key holds the newest model for that
        // value, in insertion order.
        Map<String, DockerCleanUpModel> tagsToDockerCleanUpModels = new LinkedHashMap<>();
        Map<String, List<AqlItem>> sha2ToManifests = createSha2ToManifests(allManifestsAqlItems);
        Map<DockerTag, DockerCleanUpModel> createdTagsMap = new LinkedHashMap<>();
        // Null when caching is disabled. Both later uses sit behind the same final flag, so it is
        // never used while null.
        DockerManifestCacher cacher = null;

        if (isManifestCacherEnabled) {
            cacher = new DockerManifestCacher(repoKey, dockerImage, repositoryService, meterRegistry);
            cacher.init();
        }

        for (AqlItem manifestAqlItem : allManifestsAqlItems) {
            DockerTag tag = DockerTag.fromAqlItem(manifestAqlItem);
            // Only items whose parsed image equals the requested image are built into models.
            if (tag.getDockerImage().equals(dockerImage)) {
                RepoPath manifestRepoPath = RepoPathFactory.create(manifestAqlItem.getRepo(),
                        String.join("/", manifestAqlItem.getPath(), manifestAqlItem.getName()));
                DockerCleanUpModel dockerCleanUpModel = getDockerCleanUpModelFromAql(cacher, sha2ToManifests,
                        createdTagsMap, manifestAqlItem, tag, manifestRepoPath);

                // Null means a list manifest whose children could not be resolved. Such lists are
                // left out of the tree.
                if (dockerCleanUpModel != null) {
                    String dockerManifestPropValue = dockerCleanUpModel.getTag().getDockerManifestPropValue();
                    // Items arrive oldest first. Each newer model with the same property value
                    // takes the previous one as a child and replaces it. The entry is removed and
                    // put again so it moves to the end of the order. Example: three v1 replicas
                    // t1<t2<t3 leave only t3, whose child set holds t2, which holds t1.
                    DockerCleanUpModel retentionModel = tagsToDockerCleanUpModels.get(dockerManifestPropValue);
                    if (retentionModel != null) {
                        dockerCleanUpModel.getChildManifests().add(retentionModel);
                        tagsToDockerCleanUpModels.remove(dockerManifestPropValue);
                    }
                    tagsToDockerCleanUpModels.put(dockerManifestPropValue, dockerCleanUpModel);
                    // Recorded so that child lookups in later list manifests reuse this model
                    // instead of building another.
                    createdTagsMap.put(tag, dockerCleanUpModel);
                }
            }
        }

        if (isManifestCacherEnabled) {
            // The cacher is finalised with the sha2 of every list manifest fetched for the image.
            List<String> sha2s = allManifestsAqlItems.stream()
                    .filter(item -> item.getName().equals("list.manifest.json"))
                    .map(AqlItem::getSha2).toList();
            cacher.finalizeCache(sha2s);
        }

        return tagsToDockerCleanUpModels.values();
    }

    @Nullable
    private DockerCleanUpModel getDockerCleanUpModelFromAql(DockerManifestCacher cacher,
            Map<String, List<AqlItem>> sha2ToManifests, Map<DockerTag, DockerCleanUpModel> createdTagsMap,
            AqlItem manifestAqlItem, DockerTag tag, RepoPath manifestRepoPath) {
        DockerCleanUpModel dockerCleanUpModel = null;
        // A plain manifest.json becomes a leaf model with an empty child set.
        if ("manifest.json".equals(manifestRepoPath.getName())) {
            return new DockerCleanUpModel(tag, manifestAqlItem.getSha2(), new HashSet<>());
        }

        // Child digests come from the cacher when it is enabled. Otherwise the list manifest file
        // is read from storage.
        List<String> childDigests = isManifestCacherEnabled ? cacher
                .getManifestsChildren(manifestAqlItem.getSha2(), manifestRepoPath.getPath())
                : getManifestsFromManifestsListJson(manifestRepoPath);

        if (childDigests != null && !childDigests.isEmpty()) {
            log.debug("Iterating over child manifests from {}", manifestRepoPath);
            dockerCleanUpModel = new DockerCleanUpModel(tag, manifestAqlItem.getSha2(),
                    getChildManifestsRecursively(cacher, childDigests, sha2ToManifests, createdTagsMap));
        }

        return dockerCleanUpModel;
    }

    @Nonnull
    private List<String> getManifestsFromManifestsListJson(RepoPath manifestRepoPath) {
        ManifestListJson manifestListJson = getManifestListJson(manifestRepoPath);
        // Digests are returned only when DockerUtils reports that the list holds only manifest
        // entries. Otherwise the list is empty, and the caller builds no model for it.
        if (manifestListJson != null && DockerUtils.isManifestListContainsOnlyManifestsBlobs(manifestListJson)) {
            return manifestListJson.manifests.stream().map(manifest -> manifest.digest).toList();
        }
        return Collections.emptyList();
    }

    private Map<String, List<AqlItem>> createSha2ToManifests(List<AqlItem> allManifestsAqlItems) {
        // Groups items by checksum, because the same manifest content stored under several tags
        // gives several items with one sha2. The merge function appends the later list to the
        // earlier one.
        return allManifestsAqlItems.stream().collect(Collectors.toMap(
                AqlItem::getSha2,
                item -> {
                    List<AqlItem> list = new ArrayList<>();
                    list.add(item);
                    return list;
                },
                (oldList, newList) -> {
                    oldList.addAll(newList);
                    return oldList;
                }
        ));
    }

    private LinkedHashSet<DockerCleanUpModel> filterOutChildManifests(Collection<DockerCleanUpModel> allDockerCleanUpModels) {
        // Collects every model that is listed as some manifest's child. The filter then keeps only
        // the rest, in their original order.
        Set<DockerCleanUpModel> childManifests = allDockerCleanUpModels.stream()
                .flatMap(manifest -> manifest.getChildManifests().stream())
                .collect(Collectors.toCollection(HashSet::new));

        return allDockerCleanUpModels.stream()
                .filter(manifest -> !childManifests.contains(manifest))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private List<DockerCleanUpModel> createChildDockerManifests(DockerManifestCacher cacher,
            Map<String, List<AqlItem>> sha2ToManifests,
            String sha256OfManifestToConvert,
            Map<DockerTag, DockerCleanUpModel> createdDockerCleanUpModelMap) {
        // Retrieve child manifest items from the map.
        List<AqlItem> childManifestItems = sha2ToManifests.get(sha256OfManifestToConvert);

        // A referenced digest with no stored manifest in the fetched items is skipped, with no
        // model.
        if (childManifestItems == null) {
            log.trace("manifest with digest '{}' does not exist in repo", sha256OfManifestToConvert);
            return List.of();
        }

        List<DockerCleanUpModel> childManifests = new ArrayList<>();
        // Process each child manifest item.
        for (AqlItem aqlItem : childManifestItems) {
            DockerTag tag = DockerTag.fromAqlItem(aqlItem);
            // Create a new DockerCleanUpModel if not already created, and store it in the map.
            createdDockerCleanUpModelMap.computeIfAbsent(tag,
                    // No child since technically this is an arm node, when it's creates as a top level there
                    // will be already the intended child
                    k -> new DockerCleanUpModel(tag, aqlItem.getSha2(), new HashSet<>()));
            childManifests.add(createdDockerCleanUpModelMap.get(tag));
            // If the manifest is a list, recursively process its child manifests.
            if (tag.isManifestList()) {
                RepoPath manifestRepoPath = RepoPathFactory.create(aqlItem.getRepo(),
                        String.join("/", aqlItem.getPath(), aqlItem.getName()));
                log.debug("Iterating over child manifests from {}", manifestRepoPath);
                List<String> childDigests = isManifestCacherEnabled ?
                        cacher.getManifestsChildren(aqlItem.getSha2(), manifestRepoPath.getPath())
                        : getManifestsFromManifestsListJson(manifestRepoPath);
                // Descendants of a nested list are added flat into this child list. A top-level
                // list's child set therefore holds every level beneath it.
                childManifests.addAll(getChildManifestsRecursively(cacher, childDigests, sha2ToManifests,
                        createdDockerCleanUpModelMap));
            }
        }
        return childManifests;
    }

    @Nonnull
    private Set<DockerCleanUpModel> getChildManifestsRecursively(DockerManifestCacher cacher, @Nullable List<String> subManifestListDigests,
            Map<String, List<AqlItem>> sha2ToManifests, Map<DockerTag, DockerCleanUpModel> createdDockerCleanUpModelMap) {
        Set<DockerCleanUpModel> childManifests = new HashSet<>();
        if (subManifestListDigests != null) {
            for (String digest : subManifestListDigests) {
                // The digest is passed through DockerUtil.replaceSha2Prefix before lookup, because
                // the map keys are the sha2 values taken from AQL items.
                childManifests.addAll(createChildDockerManifests(cacher, sha2ToManifests, DockerUtil.replaceSha2Prefix(digest),
                        createdDockerCleanUpModelMap));
            }
        }
        return childManifests;
    }

    private List<AqlItem> fetchAllManifests(String repoKey, String imageName) {
        AqlApiItem query = buildDockerRepoTagsQuery(repoKey, imageName, null);
        // distinct(false) keeps every returned row. The query built above sorts by modification
        // time, oldest first.
        return aqlService.executeQueryEager(query.distinct(false)).getResults();
    }

    private List<AqlItem> fetchAllManifestsConsiderRetentions(String repoKey, String imageName) {
        AqlApiItem query = getAllManifestsWithDockerManifestPropQuery(repoKey, imageName);
        // Two queries cover items with the docker.manifest property (including its value) and
        // items without it. Neither query has a sort element, so the merged list is sorted by
        // modification time here.
        List<AqlItem> itemWithProps = aqlService.executeQueryEager(query.distinct(false)).getResults();

        query = getAllManifestsWithoutDockerManifestPropQuery(repoKey, imageName);
        List<AqlItem> itemWithoutProps = aqlService.executeQueryEager(query.distinct(false)).getResults();

        return Stream.concat(itemWithProps.stream(), itemWithoutProps.stream())
                .sorted(Comparator.comparing(AqlItem::getModified))
                .toList();
    }

    /**
     * Reads the list manifest stored at the given path.
     *
     * @param repoPath path of a list.manifest.json
     */
    @Nullable
    @VisibleForTesting
    ManifestListJson getManifestListJson(RepoPath repoPath) {
        log.trace("extracting metadata from storage for {}", repoPath);
        // A fresh work context and service are built for each read. The result may be null, and
        // the callers check for that.
        DockerPackageWorkContext context = new DockerPackageWorkContext(repoPath);
        DockerArtifactoryService repo = new DockerArtifactoryService(context, repoPath.getRepoKey());
        ManifestListJson manifestListJson = DockerUtil.getManifestListJson(repo, repoPath.getPath());
        log.trace("extracted metadata for {}", repoPath);
        return manifestListJson;
    }

    private AqlApiItem buildDockerRepoTagsQuery(String repoKey, String dockerImage, @Nullable String tag) {
        AqlBase.AndClause<AqlApiItem> and = DockerUtil.getDockerManifestAQL(repoKey, dockerImage);
        // A null or blank tag adds no property filter, so every manifest of the image matches.
        if (StringUtils.isNotBlank(tag)) {
            and.append(AqlApiItem.property().property("docker.manifest",
                    AqlComparatorEnum.equals, tag));
        }
        return AqlApiItem.create().filter(and)
                .include(AqlApiItem.path())
                .addSortElement(AqlApiItem.modified())
                .asc();
    }

    private AqlApiItem getAllManifestsWithDockerManifestPropQuery(String repoKey, String dockerImage) {
        return buildDockerRepoTagsPropsQuery(repoKey, dockerImage, true);
    }

    private AqlApiItem getAllManifestsWithoutDockerManifestPropQuery(String repoKey, String dockerImage) {
        return buildDockerRepoTagsPropsQuery(repoKey, dockerImage, false);
    }

    private AqlApiItem buildDockerRepoTagsPropsQuery(String repoKey, String dockerImage, boolean manifestsWithProps) {
        AqlBase.AndClause<AqlApiItem> and = DockerUtil.getDockerManifestAQL(repoKey, dockerImage);
        AqlApiItem aqlApiItem = AqlApiItem.create().filter(and)
                .include(AqlApiItem.path());
        if (manifestsWithProps) {
            // With props, the property result filter restricts returned property rows to the
            // docker.manifest key, and its value is included. Without props, items carrying any
            // docker.manifest value are excluded.
            and.append(AqlBase.propertyResultFilter(AqlApiItem.property().key().equal("docker.manifest")));
            aqlApiItem.include(AqlApiItem.property().value());
        } else {
            and.append(AqlApiItem.property().property("docker.manifest", AqlComparatorEnum.notMatches, "*"));
        }
        return aqlApiItem;
    }

    @Nullable
    private DockerCleanUpModel getDockerManifestToDelete(Collection<DockerCleanUpModel> orderedTagsInRepo,
            Collection<DockerCleanUpModel> lastDeployedTags) {
        // Returns the first model, in the collection's order, that is not among the given models.
        // Returns null when every model is among them or the collection is empty.
        for (DockerCleanUpModel tag : orderedTagsInRepo) {
            if (!lastDeployedTags.contains(tag)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Deletes a Docker tag.
     * <p>
     * If every item found under the tag path is a file, the whole tag path is undeployed.
     * Otherwise only the files found under the tag path are undeployed.
     *
     * @param dockerTag the Docker tag to be deleted
     */
    @Override
    public void deleteDockerTag(DockerTag dockerTag) {
        log.debug("Deleting tag {}", dockerTag);
        checkIsDockerV2(dockerTag);
        RepoPath tagRepoPath = dockerTag.toRepoPath();
        // Returns the items of any type whose path equals the tag path, i.e. the direct contents
        // of the tag folder.
        AqlApiItem query = AqlApiItem.create().filter(AqlApiItem.and(
                        AqlApiItem.repo().equal(tagRepoPath.getRepoKey()),
                        AqlApiItem.path().equal(tagRepoPath.getPath()),
                        AqlApiItem.type().equal(AqlItemTypeEnum.any.signature)
                )).distinct(false)
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name());

        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        // An empty result also passes noneMatch, so a tag folder with no contents found is
        // undeployed as a whole.
        if (result.getResults().stream().noneMatch(item -> item.getType() != AqlItemTypeEnum.file)) {
            //physical tag, just delete it!
            repositoryService.undeploy(tagRepoPath);
        } else {
            // Virtual tag, delete only the files under it.
            result.getResults().stream().filter(item -> item.getType() == AqlItemTypeEnum.file)
                    .forEach(item -> {
                        RepoPath repoPath = RepoPathFactory.create(item.getRepo(),
                                String.join("/", item.getPath(), item.getName()));
                        repositoryService.undeploy(repoPath);
                    });
        }
        log.info("Deleted tag {}", dockerTag);
    }

    @Override
    public void handleDockerTagRetention(DockerTag dockerTag) {
        overriddenTags.add(dockerTag);
    }

    private void checkIsDockerV2(DockerTag dockerTag) {
        // Both failures throw IllegalArgumentException, which reaches the caller of
        // handleDockerTagDeployed or deleteDockerTag.
        LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(dockerTag.getRepoKey());
        if (localConfig == null) {
            throw new IllegalArgumentException("Repository not found: " + dockerTag.getRepoKey());
        }
        if (!(localConfig.getPackageType().isDockerGroup()
                && getDockerConfiguration(localConfig).getDockerApiVersion() == DockerApiVersion.V2)) {
            throw new IllegalArgumentException("Repository is not a docker V2 registry: " + dockerTag.getRepoKey());
        }
    }

    public void init() {
        // Set scheduled job for cleanup
        Task cleanupTask = TaskUtils.createRepeatingTask(DockerV2TagCleanupJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.dockerTagsCleanupIntervalSecs.getLong()),
                TimeUnit.SECONDS.toMillis(ConstantValues.dockerTagsCleanupIntervalSecs.getLong()),
                "Docker V2 Tags Cleanup");
        taskService.startTask(cleanupTask, false);
    }

    public void destroy() {
        // Cancels the scheduled tasks of DockerV2TagCleanupJob that init started.
        taskService.cancelTasks(DockerV2TagCleanupJob.class, true);
    }

}
