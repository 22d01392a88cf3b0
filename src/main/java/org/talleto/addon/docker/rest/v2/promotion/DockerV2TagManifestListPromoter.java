/*
 * Promotes a Docker manifest list together with every child manifest it references, resolving the
 * children recursively in the constructor into a map from artifact to arch tag that later drives
 * copying, destination naming and deletion. If the source list cannot be read the map is empty and
 * construction fails with a not-found error. handleCopyMvDelete either copies only the list itself
 * when source and target are the same image, or copies or moves every resolved manifest while
 * asking a DockerManifestCacher whether each digest is still referenced by another list manifest.
 * deletePreviousFiles runs the same usage check against the target image before deleting old
 * manifest directories, and each cacher is init()-ed before use and finalizeCache()-d afterwards.
 */
package org.talleto.addon.docker.rest.v2.promotion;

import com.google.common.base.Strings;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.HaAddon;
import org.talleto.addon.docker.DockerV2Promotion;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerManifestCacher;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerV2TagCleanupServiceImpl;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.model.RepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.storage.db.search.NodeSearcher;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.exception.DockerBadRequestException;
import org.jfrog.repomd.docker.exception.DockerNotFoundException;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.handler.DockerSearchHelper;
import org.jfrog.repomd.util.PathUtils;

/**
 * Promoter for manifest list.
 */
public class DockerV2TagManifestListPromoter extends DockerV2TagPromoter {

    private final InternalRepositoryService repoService;
    private final NodeSearcher nodeSearcher;
    private final MeterRegistry meterRegistry;
    /**
     * Keys are the source list, any nested lists and their child manifests; values are the arch
     * tag each child was found under, or an empty string for list manifests.
     */
    private final Map<Artifact, String> manifestsToPromote;

    DockerV2TagManifestListPromoter(DockerArtifactoryService fromRepo, DockerArtifactoryService toRepo,
                                    DockerV2Promotion promotion, HaAddon haAddon, MeterRegistry meterRegistry) {
        super(fromRepo, toRepo, promotion, haAddon);
        String sourceManifestListPath = DockerUtils.getBlobPath(promotion.getDockerRepository(), promotion.getTag(),
                "list.manifest.json");
        // The superclass constructor has already run at this point, so fromRepo, promotion and the
        // target image name and tag are set before the recursive lookup uses them.
        manifestsToPromote = getManifestsRecursively(fromRepo, promotion.getDockerRepository(), sourceManifestListPath);
        // An empty map only comes from an unreadable source list, because a readable list always
        // adds itself as a key.
        if (manifestsToPromote.isEmpty()) {
            throw new DockerNotFoundException("At least one manifest from " + sourceManifestListPath + " is missing in "
                    + getManifestDir(sourceManifestListPath) + "\nPromotion aborted");
        }
        this.meterRegistry = meterRegistry;
        // Looked up from the context rather than passed in.
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.nodeSearcher = ContextHelper.get().beanForType(NodeSearcher.class);
    }

    @Override
    void handleCopyMvDelete(String srcDirPath) {
        // Same-image promotion only rewrites the source list and needs no usage cache.
        if (handlePromoteInTheSameImage()) {
            return;
        }
        // Cache the manifests in order to later decide which manifests we should retain  when performing the promotion.
        String srcImageTag = String.join("/", promotion.getDockerRepository(), promotion.getTag());
        // Get all imageTagXXX/list.manifest.json except the specific destination manifest that is promoted to override.
        Set<FileInfo> allListManifests = getAllListManifestsWithoutTarget(fromRepo.getId(),
                promotion.getDockerRepository(), srcImageTag);

        DockerManifestCacher manifestCacher = new DockerManifestCacher(fromRepo.getId(), srcImageTag, repoService,
                meterRegistry);
        // init() must run before isFoundAnotherUsage queries the cacher.
        manifestCacher.init();

        applyCopyMvToEachManifest(getManifests(), manifest -> {
            // The stored hex sha256 is prefixed so it has the same "sha256:" form as the digests
            // inside list manifests.
            String manifestDigest = "sha256:" + manifest.getSha256();
            // The predicate reports, per manifest, whether another list manifest of the image
            // still references that digest.
            return DockerV2TagCleanupServiceImpl.isFoundAnotherUsage(manifestCacher, manifestDigest,
                    allListManifests);
        });
        // The cacher is finalized with the sha2 of every other list manifest of the image.
        manifestCacher.finalizeCache(allListManifests.stream().map(file -> file.getSha2()).toList());
    }

    // Promote in the same repository and same image just override the source list.manifest
    private boolean handlePromoteInTheSameImage() {
        // Applies only to a copy with a target repository that is the same repository and image; a
        // move, or a different repository or image, takes the full path.
        if (toRepo != null && isSameRepository() && !promotion.isDelete()) {
            log.debug("Promotion in the same image {}:{} to {}:{}", promotion.getDockerRepository(),
                    promotion.getTag(), promotion.getTargetDockerRepository(), promotion.getTargetTag());
            // Promote only the source list.manifest
            String srcImageTag = String.join("/", promotion.getDockerRepository(), promotion.getTag(),
                    "list.manifest.json");

            // Keeps only the key at "image/tag/list.manifest.json", so child manifests are left
            // untouched.
            Iterable<Artifact> onlyListManifest = manifestsToPromote.keySet().stream()
                    .filter(artifact -> artifact.getPath().equals(srcImageTag))
                    .toList();

            // The predicate always answers false for that single list artifact.
            applyCopyMvToEachManifest(onlyListManifest, manifest -> false);
            return true;
        }
        return false;
    }

    private boolean isSameRepository() {
        // An empty target image counts as the source image; for example "app:1.0" to ":2.0" within
        // repository "r" is the same repository and image.
        return fromRepo.getId().equals(toRepo.getId()) && (Strings.isNullOrEmpty(promotion.getTargetDockerRepository()) ||
                promotion.getDockerRepository().equals(promotion.getTargetDockerRepository()));
    }

    @Override
    protected void deletePreviousFiles() {
        String targetRepo = promotion.getTargetRepo();
        // With no target image given, the source image name is used.
        String targetImg = Strings.isNullOrEmpty(promotion.getTargetDockerRepository()) ?
                promotion.getDockerRepository() : promotion.getTargetDockerRepository();
        String targetImgTag = String.join("/", targetImg, getImageTag());
        String sourceManifestListPath = DockerUtils.getBlobPath(promotion.getDockerRepository(), promotion.getTag(),
                "list.manifest.json");
        // The inherited check returns false when the source list or the target tag path is
        // missing, and throws on a same-directory promotion or a missing delete permission.
        if (!assertBeforeDelete(sourceManifestListPath, getTargetPath())) {
            log.debug("source or destination does not exist skip deletions");
            return;
        }
        // Retention only triggers a warning; deletion goes ahead either way.
        if (isRetentionEnabled(targetRepo)) {
            log.warn("Retention is enabled - promotion will override latest retention of that tag");
        }
        // Get all imageTagXXX/list.manifest.json except the specific destination manifest that is promoted to override.
        Set<FileInfo> allListManifests = getAllListManifestsWithoutTarget(targetRepo, targetImg, targetImgTag);
        // Cache the existing tags, so we will be able to iterate the existing manifests and decide if they should
        // be deleted.
        DockerManifestCacher manifestCacher = new DockerManifestCacher(targetRepo, targetImgTag, repoService,
                meterRegistry);
        // init() must run before the usage checks in the loop below.
        manifestCacher.init();

        List<Artifact> manifestsToDelete = getManifestsForDeletionCandidates();
        for (Artifact manifest : manifestsToDelete) {
            log.trace("Checking if {} can be safely deleted", manifest);
            // A manifest is deleted only when no other list manifest of the target image still
            // references its digest.
            if (!DockerV2TagCleanupServiceImpl.isFoundAnotherUsage(manifestCacher,
                    "sha256:" + manifest.getSha256(), allListManifests)) {
                log.debug("Deleting {}, digest {}", manifest.getPath(), manifest.getSha256());
                // The manifest's whole directory is removed, not only the manifest file.
                toRepo.delete(getManifestDir(manifest.getPath()));
            }
        }
        manifestCacher.finalizeCache(allListManifests.stream().map(file -> file.getSha2()).toList());
    }

    private Set<FileInfo> getAllListManifestsWithoutTarget(String targetRepo, String targetImg, String targetImgTag) {
        // The target tag's own list.manifest.json is filtered out so the list being overridden
        // does not count as another usage; for "app/2.0" that is "app/2.0/list.manifest.json".
        return nodeSearcher.findManifests(targetRepo, targetImg, false, false, true)
                .stream()
                .filter(manifest -> !manifest.getRepoPath().getPath()
                        .equals(String.join("/", targetImgTag, "list.manifest.json")))
                .collect(Collectors.toSet());
    }

    private boolean isRetentionEnabled(String targetRepo) {
        RepoConfig repoConfig = repoService.getRepoConfigByKey(targetRepo);
        if (repoConfig == null) {
            log.warn("Couldn't get repo config for {}", targetRepo);
            // A missing config is treated as retention enabled, which only causes the warning in
            // deletePreviousFiles.
            return true;
        }
        return DockerPackageTypeConfigMapper.INSTANCE.map(repoConfig.getPackageTypeConfig())
                .getDockerTagRetention() > 1;
    }

    private List<Artifact> getManifestsForDeletionCandidates() {
        // Resolves the existing list at the target name and tag in toRepo; because this is not the
        // source repository, arch tags use the target tag and missing children are skipped instead
        // of throwing.
        Set<Artifact> targetManifests = getManifestsRecursively(toRepo, getImageName(), DockerUtils.getBlobPath(getImageName(),
                getImageTag(), "list.manifest.json")).keySet();
        // Each candidate's directory must also pass assertBeforeDelete, which throws if that
        // directory cannot be deleted.
        List<Artifact> manifestsToDelete = targetManifests.stream()
                .filter(Objects::nonNull)
                .filter(artifact -> assertBeforeDelete(getSourcePath(), getManifestDir(artifact.getPath())))
                .collect(Collectors.toList());
        // in case where source and destination are the same - don't delete source
        if (fromRepo.getId().equals(toRepo.getId()) &&
                promotion.getDockerRepository().equals(promotion.getTargetDockerRepository())) {
            Set<Artifact> sourceManifests = getManifestsRecursively(fromRepo, promotion.getDockerRepository(),
                    DockerUtils.getBlobPath(promotion.getDockerRepository(), promotion.getTag(), "list.manifest.json")).keySet();
            log.trace("source and dest are the same repo - skip deletion of same sources");
            // Any manifest that also belongs to the source list is taken off the deletion list,
            // relying on Artifact equality.
            manifestsToDelete.removeIf(sourceManifests::contains);
        }
        return manifestsToDelete;
    }

    @Override
    protected String buildDestinationFilePath(Artifact artifact) {
        // in case of parent manifest list pass parents promoter implementation
        if (artifact.getPath().equals(getSourcePath() + "/list.manifest.json")) {
            // The top-level source list keeps the parent behaviour: target image/tag plus the file
            // name.
            return super.buildDestinationFilePath(artifact);
        }
        String childTag;
        // if promoting only manifest list.manifest or renaming manifest list in outdated mode -> dont rename children tags
        if (isPromoterRenameDisabled() || artifact.getName().equals("list.manifest.json")) {
            // The child keeps the name of its current parent directory.
            childTag = PathUtils.getLastPathElement(PathUtils.getParent(artifact.getPath()));
        } else {
            // When renaming manifest-list tag, we also need rename specific architecture manifest's tag,
            // since the image architecture tag is generated base on the manifest-list tag name.
            childTag = manifestsToPromote.get(artifact)
                    .replaceFirst(promotion.getTag(), getImageTag());
        }

        return DockerUtils.getBlobPath(getImageName(), childTag, artifact.getName());
    }

    private boolean isPromoterRenameDisabled() {
        // Renaming of child tags depends on the dockerManifestListPromoterRenameEnabled setting.
        return !ConstantValues.dockerManifestListPromoterRenameEnabled.getBoolean();
    }

    @Override
    protected Iterable<Artifact> getManifests() {
        // HashMap key order, so no order between the list and its children is guaranteed.
        return manifestsToPromote.keySet();
    }

    @Override
    protected String getManifestFileName() {
        // Overridden so the inherited addProperty rewrites docker.manifest only on paths ending
        // with list.manifest.json.
        return "list.manifest.json";
    }

    // gets manifest lists and child manifests artifacts based on manifest list path.
    // Goes recursively on all child manifests lists
    private Map<Artifact, String> getManifestsRecursively(DockerArtifactoryService repo, String imageName,
            String manifestListPath) {
        Map<Artifact, String> manifestArtifacts = new HashMap<>();
        ManifestListJson manifestListJson = DockerUtil.getManifestListJson(repo, manifestListPath);
        if (manifestListJson != null) {
            if (!DockerUtils.isManifestListContainsOnlyManifestsBlobs(manifestListJson)) {
                // A list that references anything other than manifests is rejected before any
                // child is resolved.
                throw new DockerBadRequestException(imageName + " is not a proper Docker image");
            }
            manifestArtifacts = getChildManifestArtifactsRecursively(manifestListJson, repo, imageName);
            // Children are collected first and the list itself is added last, with an empty arch
            // tag.
            manifestArtifacts.put(repo.artifact(manifestListPath), "");
        }
        return manifestArtifacts;
    }

    private Map<Artifact, String> getChildManifestArtifactsRecursively(ManifestListJson manifestListJson,
            DockerArtifactoryService repo, String imageName) {
        Map<Artifact, String> manifestsArtifacts = new HashMap<>();
        for (ManifestListJson.ManifestJson manifestJson : manifestListJson.getManifests()) {
            String manifestArch = DockerUtils.getImageArchitecture(manifestJson,
                    new DockerDigest(manifestJson.digest));

            // The arch tag depends on whether repo is the source repository, since source and
            // target tags differ.
            String archTag = getArchTag(manifestArch, manifestJson, isFromRepo(repo));

            Artifact manifestArtifact = getChildManifestArtifact(repo, manifestJson, imageName, archTag);
            if (manifestArtifact != null) {
                if (manifestJson.getManifestType().isList()) {
                    // A nested list contributes its own children and itself, each through a
                    // further recursive call.
                    manifestsArtifacts.putAll(getManifestsRecursively(repo, imageName, manifestArtifact.getPath()));
                } else {
                    manifestsArtifacts.put(manifestArtifact, archTag);
                }
            } else if (isFromRepo(repo) && !promotion.isDelete()) {
                throw new DockerNotFoundException("The manifest with " + manifestJson.digest + " is missing in "
                        + repo.getId() + "/" + promotion.getDockerRepository() + "\nPromotion aborted");
            }
        }
        return manifestsArtifacts;
    }

    @Nullable
    private Artifact getChildManifestArtifact(DockerArtifactoryService repo, ManifestListJson.ManifestJson manifestJson,
            String imageName, String archTag) {
        String sha256Tag = manifestJson.digest;
        // The file name depends on whether the entry is itself a list.
        String manifestName = DockerUtils.getManifestFileName(manifestJson.getManifestType().isList());
        // Searching using sha256
        Artifact artifact = repo.artifact(DockerUtils.getBlobPath(imageName, sha256Tag, manifestName));
        // First lookup: the directory named by the digest.
        if (artifact != null) {
            return artifact;
        }
        // Searching using arch tag. [source-tag]-[arch]
        artifact = repo.artifact(DockerUtils.getManifestRelativePath(imageName, archTag));
        // Second lookup by arch tag failed; only the source repository gets a third lookup by
        // sha256 search, and null is returned if that also fails.
        if (artifact == null && isFromRepo(repo)) {
            // If in promoted repo search by the manifest sha256
            artifact = DockerSearchHelper.searchManifestBySha256(repo, imageName,
                    new DockerDigest(manifestJson.digest), false)
                            .orElseGet(() -> {
                                log.debug("Failed to find manifest at {}:{} with digest {}", repo.getId(),
                                        imageName, manifestJson.digest);
                                return null;
                            });
        }
        return artifact;
    }

    private boolean isFromRepo(DockerArtifactoryService repo) {
        return this.fromRepo.equals(repo);
    }

    private String getArchTag(@Nullable String manifestArch, ManifestListJson.ManifestJson manifestJson,
            boolean isFromRepo) {
        String archTag;
        // An entry with no known architecture is looked up under its digest instead of an arch
        // tag.
        if (manifestArch == null) {
            // in case of unknown arches artifactory stores the manifest by its sha256
            archTag = manifestJson.digest;
        } else {
            // The source tag is used for the source repo, the target tag otherwise,
            // in order to find the correct sub-manifest in the manifest-list.
            archTag = DockerUtils.getArchTag(isFromRepo ? promotion.getTag() : getImageTag(), manifestArch);
        }
        return archTag;
    }
}
