/*
 * Finds DSSE attestation layers in a Docker manifest stored in a local repository and reports each
 * one, with its signing key, to the optional evidence creation service. The public entry method
 * checks the thread marker and service availability, then reads the manifest and walks its layers.
 * For each layer it loads the sibling blob, takes the verifier key from the cosign bundle
 * annotation, and resolves every tag manifest sharing the attested image digest through an AQL
 * query. Failures are logged and swallowed at the manifest, layer and notification levels, so
 * reporting never interrupts the caller.
 */
package org.talleto.addon.docker.evidence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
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

@Slf4j
@Service
@AllArgsConstructor
public class EvidenceHelper {
    /**
     * Runs the AQL lookup of manifests that share a digest.
     */
    AqlService aqlService;
    /**
     * When empty, or when it disallows OCI evidence, reportOnOverrideManifestListIfNeeded returns
     * before reading anything, which is what makes the later get() calls hold.
     */
    Optional<EvidenceCreationService> evidenceCreationService;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; a blob of exactly this length still passes, since the
     * check is strictly greater-than.
     */
    private static final long EVIDENCE_LIMIT_SIZE = 16 * 1024 * 1024; // 16 MB


    /**
     * Matches items in the repository named manifest.json whose path is one level under the image
     * folder and whose sha256 equals the digest; for image "library/app", the path
     * "library/app/1.0" matches. Collecting into a set merges duplicate paths.
     */
    private Set<RepoPath> getAllTagsPathsForSameSha(String repoKey, String dockerImage, String sha2) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        and.append(AqlApiItem.path().matches(dockerImage + "/*"));
        and.append(AqlApiItem.name().equal("manifest.json"));
        and.append(AqlApiItem.sha2().equal(sha2));
        AqlApiItem query = AqlApiItem.create().filter(and).include(AqlApiItem.path());
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        return result.getResults().stream().map(AqlUtils::fromAql).collect(Collectors.toSet());
    }

    public void reportOnOverrideManifestListIfNeeded(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo) {
        // Reporting happens only while the current thread carries the DSSE envelope media-type
        // marker.
        if (!ThreadMarker.isMarkedBy("application/vnd.dsse.envelope.v1+json")) {
            return;
        } else if (evidenceCreationService.isEmpty() || !evidenceCreationService.get()
                .isEvidenceOCICreationAllowed()) {
            return;
        }

        log.trace("Processing DSSE attestation for {}", fsItem.getRepoPath());

        try (ResourceStreamHandle fileContent = localRepo.getFileContent(fsItem.getRepoPath());
             InputStream is = fileContent.getInputStream()) {
            // The whole manifest is buffered in memory so it can be parsed as JSON.
            byte[] manifestBytes = IOUtils.toByteArray(is);

            ObjectMapper mapper = DockerUtils.getObjectMapper();
            JsonNode manifest = mapper.readTree(manifestBytes);

            JsonNode layers = manifest.path("layers");
            // A missing "layers" node or an empty array means there is nothing to report.
            if (!layers.isArray() || layers.isEmpty()) {
                log.debug("No layers found in manifest: {}", fsItem.getRepoPath());
                return;
            }
            reportEachDsseBlob(fsItem, localRepo, layers, mapper);
        } catch (Exception e) {
            // Any read or parse failure is logged and swallowed rather than propagated.
            ExceptionLogUtils.debugOrWarn(log, "Failed to extract DSSE attestation public key from " + fsItem.getRepoPath(), e);
        }
    }

    private Set<RepoPath> getManifestsWithSameDigest(VfsItem<? extends ItemInfo> fsItem, String dsseContent) {
        try {
            RepoPath pathToParentManifest = fsItem.getRepoPath().getParent();
            if (pathToParentManifest == null) {
                log.debug("No parent path found for {}", fsItem.getRepoPath());
                return Set.of(fsItem.getRepoPath());
            }

            // A parent folder such as "sha256-abc.att" yields digest "abc"; any other folder name
            // falls back to the subject digest inside the DSSE payload.
            String subjectDigest = pathToParentManifest.getName().endsWith(".att") ?
                    pathToParentManifest.getName().replace(".att", "").replace("sha256-", "")
                    : getDigestSha256FromDsseBlob(dsseContent);

            // The grandparent folder is the image path, so every manifest.json under that image
            // whose sha256 equals the subject digest is returned, which covers all tags pointing
            // at the same image.
            return getAllTagsPathsForSameSha(fsItem.getRepoKey(), fsItem.getRepoPath().getParent().getParent().getPath(), subjectDigest);
        } catch (Exception e) {
            // On any failure the evidence is still reported, but only against the current manifest
            // path.
            log.warn("Failed to get manifests with same digest for {}, will use current path", fsItem.getRepoPath(), e);
            return Set.of(fsItem.getRepoPath());
        }

    }

    /**
     * jq -r '.payload' dsse-jsons/multi-arch-container-attestation.json | base64 --decode | jq -r '.subject[0].digest.sha256'
     */
    public static String getDigestSha256FromDsseBlob(String json) {
        // Decodes the base64 "payload" field, parses it as JSON and returns
        // subject[0].digest.sha256 when it is a string; a missing subject, a non-text digest or
        // any decode or parse error yields null.
        if (json == null) {
            return null;
        }
        try {
            ObjectMapper mapper = DockerUtils.getObjectMapper();
            JsonNode root = mapper.readTree(json);
            JsonNode base64Dsse = root.path("payload");
            byte[] decodedPayload = Base64.getDecoder().decode(base64Dsse.asText());
            root = mapper.readTree(decodedPayload);
            JsonNode subjects = root.path("subject");
            if (!subjects.isArray() || subjects.isEmpty()) {
                return null;
            }

            JsonNode firstSubject = subjects.get(0);
            JsonNode shaNode = firstSubject.path("digest").path("sha256");
            return shaNode.isTextual() ? shaNode.asText() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void reportEachDsseBlob(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo, JsonNode layers, ObjectMapper mapper) {
        // Each layer is handled in its own try block, so one failing layer does not stop the rest.
        for (JsonNode layer : layers) {
            try {
                String blobContent = getBlobContent(fsItem, localRepo, layer);
                if (blobContent != null) {
                    // The key may be null when the layer has no usable bundle annotation; the
                    // notification is still sent.
                    String publicKey = getDssePublicKeyFromManifestAnnotation(layer, mapper, fsItem);
                    notifyEvidenceService(getManifestsWithSameDigest(fsItem, blobContent), publicKey, blobContent);
                } else {
                    log.debug("No blob content found or exceeds size limit {}", fsItem.getRepoPath());
                    // A missing or oversized blob skips only this layer; later layers in the same
                    // manifest are still reported.
                    continue;
                }
            } catch (Exception e) {
                log.debug("Failed to extract DSSE public key from layer in {}", fsItem.getRepoPath(), e);
            }
        }
    }

    private String getBlobContent(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo, JsonNode layer) {
        // A layer digest "sha256:abc" maps to the stored blob name "sha256__abc" in the same
        // folder as the manifest.
        final String digest = layer.path("digest").asText("").replace("sha256:", "sha256__");
        RepoPath pathToBlob = RepoPathFactory.create(fsItem.getRepoPath().getRepoKey(),
                fsItem.getRepoPath().getParent().getPath() + "/" + digest
        );
        MutableVfsFile blob = localRepo.getMutableFile(pathToBlob);
        // A missing blob file yields null, which the caller treats as "skip this layer".
        if (blob == null) {
            return null;
        }
        // The length is checked before reading, so oversized blobs are never loaded as text.
        if (blob.length() > EVIDENCE_LIMIT_SIZE) {
            log.debug("Evidence size too big, won't notify {}", pathToBlob);
            return null;
        }
        return localRepo.getTextFileContent(pathToBlob);
    }

    /**
     * The cosign bundle annotation holds JSON whose Payload.body is base64-encoded JSON; the key
     * is taken from spec.signatures[0].verifier inside that decoded body. Decode or parse errors
     * propagate to reportEachDsseBlob, which logs and skips the layer.
     */
    String getDssePublicKeyFromManifestAnnotation(JsonNode layer, ObjectMapper mapper, VfsItem<? extends ItemInfo> fsItem) throws IOException {
        JsonNode annotations = layer.path("annotations");

        // asText(null) returns null when the annotation is absent, so a layer without a bundle
        // stops here.
        String bundleJson = annotations.path("dev.sigstore.cosign/bundle").asText(null);
        if (bundleJson == null) {
            log.debug("No DSSE bundle annotation in {}", fsItem.getRepoPath());
            return null;
        }
        JsonNode bundleNode = mapper.readTree(bundleJson);
        String payloadB64 = bundleNode.path("Payload").path("body").asText();
        if (payloadB64 == null) {
            log.debug("No Payload.body in bundle for {}", fsItem.getRepoPath());
            return null;
        }

        byte[] decodedPayload = Base64.getDecoder().decode(payloadB64);
        JsonNode payloadNode = mapper.readTree(decodedPayload);

        // Without a "spec" object there are no signatures to read.
        if (payloadNode == null || !payloadNode.has("spec")) {
            log.debug("No spec.signatures in DSSE payload for {}", fsItem.getRepoPath());
            return null;
        }
        // Extract spec.signatures[0].verifier from the DSSE payload
        String publicKeyB64 = payloadNode.path("spec").path("signatures").path(0).path("verifier").asText(null);
        // A missing signatures array, an empty one or a missing verifier all arrive here as null.
        if (publicKeyB64 == null) {
            log.debug("No publicKey.content in DSSE payload for {}", fsItem.getRepoPath());
            return null;
        }
        log.debug("Extracted DSSE public key B64: {}", publicKeyB64);
        return publicKeyB64;
    }

    private void notifyEvidenceService(Set<RepoPath> repoPaths, String publicKey, String blobContent) {
        log.debug("Notifying evidence service for repos: {}, publicKey: {}, blobContent: {}", repoPaths, publicKey, blobContent);
        try {
            // The set of manifest paths is turned into a list; the same blob content and key are
            // reported for all of them in one call.
            evidenceCreationService.get().createEvidenceOCI(repoPaths.stream().toList(), blobContent, publicKey);
        } catch (Exception e) {
            // Service failures are logged and not rethrown, so the layer loop continues.
            ExceptionLogUtils.debugOrWarn(log, "Couldn't report OCI evidence", e);
        }
    }
}
