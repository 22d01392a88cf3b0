/*
 * Reports OCI evidence when a manifest is stored while the thread is marked with the DSSE envelope
 * media type, but only if evidence creation is present and allowed. The manifest JSON is read, and
 * each layer with a supported media type is handled on its own. The blob stored beside the
 * manifest is loaded, the matching handler supplies a public key and a subject digest, and the
 * evidence service is notified for every manifest of the image that shares that digest. Errors are
 * logged per manifest or per layer and are never rethrown.
 */
package org.talleto.addon.docker.evidence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.evidence.EvidenceCreationService;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.util.ThreadMarker;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class EvidenceNotificationService {
    AqlService aqlService;
    Optional<EvidenceCreationService> evidenceCreationService;
    /**
     * Sixteen MiB, which is 16,777,216 bytes. A larger blob is skipped.
     */
    private static final long EVIDENCE_LIMIT_SIZE = 16L * 1024L * 1024L; // 16MB

    /**
     * Combines the Docker manifest query for the repo and image with a sha2 match and returns only
     * paths. Every tag whose manifest has the given checksum is returned, and duplicates collapse
     * in the set.
     */
    private Set<RepoPath> getAllTagsPathsForSameSha(final String repoKey, final String dockerImage, final String sha2) {
        AqlBase.AndClause<AqlApiItem> and = DockerUtil.getDockerManifestAQL(repoKey, dockerImage);
        and.append(AqlApiItem.sha2().equal(sha2));

        //noinspection unchecked
        AqlApiItem query = AqlApiItem.create()
                .filter(and)
                .include(AqlApiItem.path());
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        return result.getResults().stream().map(AqlUtils::fromAql).collect(Collectors.toSet());
    }

    public void reportOnOverrideManifestListIfNeeded(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo) {
        // Each of these checks stops processing early. The later call to
        // evidenceCreationService.get() relies on the presence check made here.
        if (!ThreadMarker.isMarkedBy("application/vnd.dsse.envelope.v1+json") || evidenceCreationService.isEmpty() ||
                !evidenceCreationService.get().isEvidenceOCICreationAllowed()) {
            return;
        }
        log.trace("Processing DSSE attestation for {}", fsItem.getRepoPath());

        // Both resources are closed before the catch runs, and any read or parse failure is logged
        // there instead of reaching the caller.
        try (ResourceStreamHandle fileContent = localRepo.getFileContent(fsItem.getRepoPath())) {

            try (InputStream is = fileContent.getInputStream()) {
                byte[] manifestBytes = IOUtils.toByteArray(is);
                ObjectMapper mapper = DockerUtils.getObjectMapper();
                JsonNode manifest = mapper.readTree(manifestBytes);

                JsonNode layers = manifest.path("layers");
                // A manifest whose layers field is missing, is not an array or is empty yields no
                // evidence.
                if (!layers.isArray() || layers.isEmpty()) {
                    log.debug("No layers found in manifest: {}", fsItem.getRepoPath());
                    return;
                }
                reportEachEvidenceBlob(fsItem, localRepo, layers, mapper);
            }
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log,
                    "Failed to extract DSSE attestation public key from " + fsItem.getRepoPath(),
                    e);
        }
    }

    private Set<RepoPath> getManifestsWithSameDigest(VfsItem<? extends ItemInfo> fsItem, String subjectDigest) {
        try {
            return getAllTagsPathsForSameSha(
                    fsItem.getRepoKey(),
                    fsItem.getRepoPath().getParent().getParent().getPath(),
                    subjectDigest
            );
        } catch (Exception e) {
            // If we fail to get tags, just report on the current tag
            log.warn("Failed to get manifests with same digest for {}, will use current path", fsItem.getRepoPath(), e);
            // Falls back to just the current manifest so that the notification is still sent.
            return Set.of(fsItem.getRepoPath());
        }
    }

    private void reportEachEvidenceBlob(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo, JsonNode layers, ObjectMapper mapper) {
        // Notify on every matching layer
        for (JsonNode layer : layers) {
            try {
                String mediaType = layer.path("mediaType").asText();
                EvidenceHandler evidenceHandler = EvidenceHandlerFactory.getEvidenceHandler(mediaType);
                if (evidenceHandler == null) {
                    // Skip unsupported handlers
                    log.trace("Skipping non matching handler for layer type: {}", mediaType);
                    continue;
                }
                // Pull the blob from storage (under same parent dir)
                String blobContent = getBlobContent(fsItem, localRepo, layer);
                if (blobContent == null) {
                    log.debug("No blob content found or exceeds size limit {}", fsItem.getRepoPath());
                    // Only this layer is skipped; the remaining layers are still processed.
                    continue;
                }
                // send public key to evidence service
                String publicKey = evidenceHandler.getPublicKey(layer, mapper, fsItem);
                String subjectDigest = evidenceHandler.getSubject(layer, mapper, fsItem, blobContent);
                // The notification is sent even when the public key is null, which is always the
                // case for sigstore layers.
                notifyEvidenceService(getManifestsWithSameDigest(fsItem, subjectDigest), publicKey, blobContent);
            } catch (Exception e) {
                // A failure in one layer is logged at debug level, and the loop continues with the
                // next layer.
                log.debug("Failed to extract DSSE public key from layer in {}", fsItem.getRepoPath(), e);
            }
        }
    }

    private String getBlobContent(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo, JsonNode layer) {
        // Blobs are stored in the manifest's folder with the colon replaced, so sha256:abc becomes
        // sha256__abc.
        String digest = layer.path("digest").asText("").replace("sha256:", "sha256__");
        RepoPath pathToBlob = RepoPathFactory.create(fsItem.getRepoPath().getRepoKey(),
                fsItem.getRepoPath().getParent().getPath() + "/" + digest);
        MutableVfsFile blob = localRepo.getMutableFile(pathToBlob);
        if (blob == null) {
            return null;
        }
        if (blob.length() > EVIDENCE_LIMIT_SIZE) {
            log.debug("Evidence size too big, won't notify {}", pathToBlob);
            return null;
        }
        return localRepo.getTextFileContent(pathToBlob);
    }

    private void notifyEvidenceService(Set<RepoPath> repoPaths, String publicKey, String blobContent) {
        log.debug("Notifying evidence service for repos: {}, publicKey: {}, blobContent: {}", repoPaths, publicKey, blobContent);
        try {
            // Exceptions from the evidence service are logged and swallowed, so one failed report
            // does not stop the remaining layers.
            evidenceCreationService.get().createEvidenceOCI(repoPaths.stream().toList(),
                    blobContent, publicKey);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Couldn't report OCI evidence", e);
        }
    }

}
