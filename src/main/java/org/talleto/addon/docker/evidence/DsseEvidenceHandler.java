package org.talleto.addon.docker.evidence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.jfrog.repomd.docker.util.DockerUtils;

/**
 * Handles layers with media type application/vnd.dsse.envelope.v1+json, as selected by
 * EvidenceHandlerFactory.
 */
@Slf4j
public class DsseEvidenceHandler implements EvidenceHandler {

    /**
     * Extracts the public key from the DSSE attestation layers of a Docker/OCI manifest.
     * Looks for annotations["dev.sigstore.cosign/bundle"].Payload.body, base64-decodes the body,
     * and reads the verifier of the first entry in spec.signatures.
     */
    @Override
    public String getPublicKey(JsonNode layer, ObjectMapper objectMapper, VfsItem<? extends ItemInfo> fsItem) throws IOException {
        JsonNode annotations = layer.path("annotations");
        // A missing annotation yields null, which means there is no cosign bundle, so no key is
        // returned.
        String bundleJson = annotations.path("dev.sigstore.cosign/bundle").asText(null);
        if (bundleJson == null) {
            log.debug("No DSSE bundle annotation in {}", fsItem.getRepoPath());
            return null;
        }
        JsonNode bundleNode = objectMapper.readTree(bundleJson);
        // asText() with no arguments returns an empty string for a missing node, never null. An
        // absent body therefore reaches the decode step rather than the null check.
        String payloadB64 = bundleNode.path("Payload").path("body").asText();
        if (payloadB64 == null) {
            log.debug("No Payload.body in bundle for {}", fsItem.getRepoPath());
            return null;
        }
        byte[] decodedPayload = Base64.getDecoder().decode(payloadB64);
        JsonNode payloadNode = objectMapper.readTree(decodedPayload);

        if (payloadNode != null && payloadNode.has("spec")) {
            // Only the first signature is read. An empty or missing signatures array gives a null
            // key.
            String publicKeyB64 = payloadNode.path("spec").path("signatures").path(0).path("verifier").asText(null);
            if (publicKeyB64 == null) {
                log.debug("No publicKey.content in DSSE payload for {}", fsItem.getRepoPath());
                return null;
            }
            log.debug("Extracted DSSE public key B64: {}", publicKeyB64);
            return publicKeyB64;
        } else {
            log.debug("No spec.signatures in DSSE payload for {}", fsItem.getRepoPath());
            return null;
        }
    }

    /**
     * Gets the subject SHA256 digest for DSSE attestations.
     * For .att tags, extracts the digest from the tag name.
     * For other attestations, extracts from the blob content's subject.
     */
    @Override
    public String getSubject(JsonNode layer, ObjectMapper objectMapper, VfsItem<? extends ItemInfo> fsItem, String blobContent) {
        // Manifests sit in a folder named after the tag, so the parent folder name is the tag.
        RepoPath path = fsItem.getRepoPath().getParent();
        if (path == null) {
            log.debug("No parent path found for {}", fsItem.getRepoPath());
            return null;
        }

        // For a tag like sha256-abc.att the subject is abc. For any other tag the subject digest
        // is read from the DSSE blob.
        return path.getName().endsWith(".att") ? path.getName().replace(".att", "").replace("sha256-", "") : getDigestSha256FromDsseBlob(blobContent);
    }

    /**
     * Given a DSSE JSON with a base64-encoded payload,
     * decodes the payload and extracts the sha256 digest
     * from the subject array in the decoded JSON.
     *
     * @param json raw JSON string with "payload" base64 field
     * @return SHA256 digest or null if not found
     */
    public static String getDigestSha256FromDsseBlob(String json) {
        if (json == null) {
            return null;
        }
        try {
            ObjectMapper mapper = DockerUtils.getObjectMapper();
            // Parse the DSSE JSON
            JsonNode root = mapper.readTree(json);

            // Extract and decode the 'payload' field
            JsonNode base64Dsse = root.path("payload");
            // The payload field is base64-encoded JSON. Bad input throws and ends as null in the
            // catch.
            byte[] decodedPayload = Base64.getDecoder().decode(base64Dsse.asText());

            // Parse the decoded payload JSON
            root = mapper.readTree(decodedPayload);

            // Extract subject array
            JsonNode subjects = root.path("subject");
            if (!subjects.isArray() || subjects.isEmpty()) {
                return null;
            }

            // Get first subject
            JsonNode firstSubject = subjects.get(0);

            // Extract sha256 from digest object
            JsonNode shaNode = firstSubject.path("digest").path("sha256");
            return shaNode.isTextual() ? shaNode.asText() : null;
        } catch (Exception e) {
            // Any parse or decode failure is reported as "not found" rather than thrown.
            return null;
        }
    }

}
