/*
 * Copies, moves or deletes Docker image manifests and their directories between repositories, with
 * subclasses deciding which manifests, paths and properties are involved. promote first checks
 * target write permission (not for deletes), source existence and source read permission, then
 * runs the work under a cluster conflict lock keyed by the promotion's hash. Under the lock it
 * clears earlier target files unless deleting, then for each manifest with a usable path copies
 * its directory and properties to the target. When the promotion is not a copy, it deletes the
 * source directory. A failed source delete sets partial success instead of aborting.
 * getDockerV2Promotion builds the promotion from a request with illegal characters stripped.
 */
package org.talleto.addon.docker.rest.v2.promotion;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import io.netty.util.internal.StringUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.http.HttpStatus;
import org.talleto.addon.HaAddon;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.docker.DockerV2Promotion;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.common.ConstantValues;
import org.talleto.common.StatusEntry;
import org.talleto.util.CollectionUtils;
import org.talleto.util.ExceptionUtils;
import org.talleto.util.SecurityUtils;
import org.jfrog.common.concurrency.ConflictGuard;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.exception.DockerAuthorizationException;
import org.jfrog.repomd.docker.exception.DockerBadRequestException;
import org.jfrog.repomd.docker.exception.DockerNotFoundException;
import org.jfrog.repomd.docker.model.DockerPromotion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DockerV2Promoter {
    protected static final Logger log = LoggerFactory.getLogger(DockerV2Promoter.class);

    protected final DockerArtifactoryService fromRepo;
    /**
     * Null for delete promotions, as built by DockerV2PromoterFactory; every use here is behind an
     * isDelete check or a null check.
     */
    protected final DockerArtifactoryService toRepo;
    protected final DockerV2Promotion promotion;
    protected final HaAddon haAddon;
    /**
     * Shared category, so all promoters contend through the same conflicts guard.
     */
    private final String lockCategory = "docker_promotion";

    public DockerV2Promoter(DockerArtifactoryService fromRepo, DockerArtifactoryService toRepo, DockerV2Promotion promotion, HaAddon haAddon) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
        this.promotion = promotion;
        this.haAddon = haAddon;
    }

    public void promote() {
        String sourcePath = getSourcePathOrThrow();
        // Falls back to the source image name when no target image is given; used only for the log
        // line. For example an empty target with source "busybox" logs "busybox".
        String targetImg = Strings.isNullOrEmpty(promotion.getTargetDockerRepository()) ? promotion.getDockerRepository() : promotion.getTargetDockerRepository();
        if (promotion.isDelete()) {
            log.info("Deleting docker image {}:{}", fromRepo.getId(), sourcePath);
        } else {
            log.info("Promoting docker image {}:{} to {}:{}/{}", fromRepo.getId(), sourcePath, toRepo.getId(), targetImg, promotion.getTargetTag());
        }
        try {
            // Promotions with the same hashCode share one lock, while promotions whose hashCodes
            // differ run in parallel.
            String lockKey = String.valueOf(promotion.hashCode());
            ConflictGuard lock = haAddon.getConflictsGuard(lockCategory).getLock(lockKey);
            // Waits up to locksTimeoutSecs seconds; on timeout the request fails as a bad request
            // naming source and repositories.
            if (lock.tryToLock(ConstantValues.locksTimeoutSecs.getInt(), TimeUnit.SECONDS)) {
                try {
                    if (!promotion.isDelete()) {
                        // Earlier target files are removed before copying; a delete has no target,
                        // so this is skipped.
                        deletePreviousFiles();
                    }
                    handleCopyMvDelete(sourcePath);
                } finally {
                    // Released in finally so a failed copy or permission error does not leave the
                    // lock held.
                    lock.unlock();
                }
            } else {
                throw new DockerBadRequestException(String.format("Failed to acquire lock for promotion of '%s' from '%s' to '%s'.",
                        sourcePath, fromRepo.getId(), toRepo == null ? null : toRepo.getId()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag before rethrowing unchecked.
            throw ExceptionUtils.toRuntimeException(e);
        }
    }

    /**
     * Check order is target write (skipped for deletes since toRepo is null), source existence,
     * then source read, each failure throwing its own typed exception.
     */
    private String getSourcePathOrThrow() {
        if (!promotion.isDelete() && !toRepo.canWrite(getTargetPath())) {
            throw new DockerAuthorizationException(String.format("No permission to write to the target repository '%s'. Promotion aborted", toRepo.getId()));
        }
        String sourcePath = getSourcePath();
        if (!fromRepo.exists(sourcePath)) {
            throw new DockerNotFoundException(String.format("Unable to find '%s'. Promotion aborted", sourcePath));
        }
        if (!fromRepo.canRead(sourcePath)) {
            throw new DockerAuthorizationException(String.format("No permission to read from the source repository '%s'. Promotion aborted", fromRepo.getId()));
        }
        return sourcePath;
    }

    protected abstract void deletePreviousFiles();

    //  copy or move or delete manifests and their blobs based on the flag
    void handleCopyMvDelete(String srcDirPath) {
        Iterable<Artifact> manifestFiles = getManifestsOrThrow(srcDirPath);

        // The predicate always answers false, so on move or delete every manifest directory is
        // removed; a caller passing another predicate can keep directories still in use.
        applyCopyMvToEachManifest(manifestFiles, manifestFile -> false);
    }

    /**
     * A failing delete marks the promotion partially successful and the loop continues with the
     * next manifest.
     */
    void applyCopyMvToEachManifest(Iterable<Artifact> manifestFiles, Predicate<Artifact> hasAnotherUsage) {
        for (Artifact manifest : manifestFiles) {
            if (!isManifestPathValid(manifest)) {
                log.debug("Invalid location of manifest file. Skipping promotion of {}...", manifest != null ? manifest.getPath() : null);
                continue;
            }
            // The manifest's parent directory is what gets copied and deleted, e.g.
            // "busybox/1.0/manifest.json" gives "busybox/1.0".
            String srcPath = getManifestDir(manifest.getPath());
            handleCopy(manifest, srcPath);
            // if move was requested, delete the original path
            if (!promotion.isCopy() && !hasAnotherUsage.test(manifest)) {
                log.debug("Deleting files under '{}' from '{}'", srcPath, fromRepo.getId());
                if (!fromRepo.delete(srcPath)) {
                    log.warn("Failed to delete files under '{}' repository '{}'.", srcPath, fromRepo.getId());
                    promotion.setPartialSuccess(true);
                }
            }
        }
    }

    /**
     * Iterates once to test for emptiness and the caller iterates again, so getManifests must
     * return a re-iterable collection.
     */
    Iterable<Artifact> getManifestsOrThrow(String srcDirPath) {
        Iterable<Artifact> manifestFiles = getManifests();
        if (manifestFiles == null || !manifestFiles.iterator().hasNext()) {
            throw new DockerNotFoundException(String.format("Unable to find docker image '%s', request aborted", srcDirPath));
        }
        return manifestFiles;
    }

    /**
     * No-op for deletes, so applyCopyMvToEachManifest only removes the source then.
     */
    private void handleCopy(Artifact manifestFile, String srcPath) {
        if (promotion.isDelete()) {
            return;
        }

        // copy the manifest folder
        String destPath = getManifestDir(buildDestinationFilePath(manifestFile));
        copyArtifacts(srcPath, destPath);
        // Properties go from the source manifest file to the destination manifest file, not to the
        // whole directory.
        writeProperties(manifestFile.getPath(), buildDestinationFilePath(manifestFile));
        // The destination and source parents, e.g. "busybox" for "busybox/1.0", are handed to the
        // subclass, destination first.
        addPropertiesToParentPath(getParentPath(destPath), getParentPath(srcPath));
    }

    private void copyArtifacts(String srcPath, String destPath) {
        log.info("Copying files from '{}' to '{}:{}'", srcPath, toRepo.getId(), destPath);
        // Both write and annotate are required because the copy is followed by property writes on
        // the destination.
        if (!toRepo.canWrite(destPath) || !toRepo.canAnnotate(destPath)) {
            throw new DockerAuthorizationException(String.format("User doesn't have permissions to annotate/write in '%s'. Promotion aborted", destPath));
        }

        MoveMultiStatusHolder status = fromRepo.copy(srcPath, destPath, toRepo.getId());
        if (status.hasErrors()) {
            // Only the first error decides the exception type: 403 becomes an authorization error,
            // anything else a bad request.
            StatusEntry firstError = status.getErrors().get(0);
            if (firstError.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                throw new DockerAuthorizationException(String.format("%s. Promotion aborted", firstError.getMessage()));
            } else {
                throw new DockerBadRequestException(String.format("%s. Promotion aborted", firstError.getMessage()));
            }
        }
    }

    /**
     * Requires a non-null manifest whose parent has a non-empty path and itself has a parent;
     * casting null is legal, so the null check still works after the cast.
     */
    boolean isManifestPathValid(Artifact manifestFile) {
        ArtifactoryArtifact manifestArtifact = (ArtifactoryArtifact) manifestFile;
        return manifestArtifact != null &&
                manifestArtifact.getFileInfo().getRepoPath().getParent() != null &&
                !StringUtil.isNullOrEmpty(manifestArtifact.getFileInfo().getRepoPath().getParent().getPath()) &&
                manifestArtifact.getFileInfo().getRepoPath().getParent().getParent() != null;
    }

    private void writeProperties(String sourcePath, String destPath) {
        SetMultimap<String, String> attributeMultiMap = getAttributeMultiMap(sourcePath);
        setAttributesInDestination(destPath, attributeMultiMap);
    }

    protected void setAttributesInDestination(String destPath, SetMultimap<String, String> attributeMultiMap) {
        // A null or empty map writes nothing; otherwise each key is written once with all its
        // values.
        if (attributeMultiMap != null && attributeMultiMap.size() > 0) {
            for (String key : attributeMultiMap.keySet()) {
                toRepo.setAttributes(destPath, key, attributeMultiMap.get(key).toArray());
            }
        }
    }

    protected SetMultimap<String, String> getAttributeMultiMap(String path) {
        Set<?> attributes = fromRepo.getAttributes(path, null);
        return addPropertiesToAttributesMap(path, attributes);
    }

    /**
     * Only Map.Entry elements are passed to addProperty; returns null for null or empty input, but
     * may return an empty multimap if nothing qualifies.
     */
    protected SetMultimap<String, String> addPropertiesToAttributesMap(String path, Set<?> attributes) {
        if (!CollectionUtils.isNullOrEmpty(attributes)) {
            HashMultimap<String, String> multimap = HashMultimap.create();
            for (Object attribute : attributes) {
                if (attribute instanceof Map.Entry) {
                    //noinspection unchecked
                    addProperty(multimap, (Map.Entry<String, String>) attribute, path);
                }
            }
            return multimap;
        }
        return null;
    }

    protected String getManifestDir(String manifestPath) {
        return getParentPath(manifestPath);
    }

    // cut the path at its last '/' (aaa/bbb/manifest.json -> aaa/bbb)
    private String getParentPath(String path) {
        // A path without '/' makes lastIndexOf return -1 and substring throw.
        return path.substring(0, path.lastIndexOf("/"));
    }


    protected abstract void addPropertiesToParentPath(String destPath, String dockerDir);

    /**
     * Used only for the initial write-permission check.
     */
    protected abstract String getTargetPath();

    /**
     * Checked for existence and readability, and named in the lock-failure message.
     */
    protected abstract String getSourcePath();

    // add the given attribute to the multimap
    protected abstract void addProperty(SetMultimap<String, String> attributeMultiMap, Map.Entry<String, String> attribute, String path);

    /**
     * Called twice per manifest in handleCopy, so both calls must yield the same path.
     */
    protected abstract String buildDestinationFilePath(Artifact manifestFile);

    protected abstract Iterable<Artifact> getManifests();

    /**
     * Each string field is sanitised on its own; the event type is stored as given.
     */
    public static DockerV2Promotion getDockerV2Promotion(DockerPromotion dockerPromotion, DockerV2Promotion.EventType action) {
        DockerV2Promotion promotion = new DockerV2Promotion();
        promotion.setDockerRepository(SecurityUtils.removeIllegalChars(dockerPromotion.dockerRepository));
        promotion.setTag(SecurityUtils.removeIllegalChars(dockerPromotion.tag));
        promotion.setTargetTag(SecurityUtils.removeIllegalChars(dockerPromotion.targetTag));
        promotion.setTargetRepo(SecurityUtils.removeIllegalChars(dockerPromotion.targetRepo));
        promotion.setTargetDockerRepository(SecurityUtils.removeIllegalChars(dockerPromotion.targetDockerRepository));
        promotion.setAction(action);

        return promotion;
    }

}
