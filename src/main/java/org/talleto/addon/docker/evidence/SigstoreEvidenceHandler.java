/*
 * Handles sigstore bundle layers. It never returns a public key, so their notifications carry a
 * null key, and it takes the subject digest from the item's subject property instead of from the
 * layer or the blob.
 */
package org.talleto.addon.docker.evidence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.talleto.fs.ItemInfo;
import org.talleto.sapi.fs.VfsItem;

@Slf4j
public class SigstoreEvidenceHandler implements EvidenceHandler {

    @Override
    public String getPublicKey(JsonNode layer, ObjectMapper objectMapper, VfsItem<? extends ItemInfo> fsItem) {
        return null;
    }

    /**
     * Reads the subject digest from the item's "subject" property, without the "sha256:" prefix.
     */
    @Override
    public String getSubject(JsonNode layer, ObjectMapper objectMapper, VfsItem<? extends ItemInfo> fsItem, String blobContent) {
        try {
            // Takes the first subject value and drops its first seven characters, so sha256:abc
            // becomes abc. If the value is missing or shorter than that, the exception is logged
            // and null is returned.
            return fsItem.getProperties().get("subject").stream().findFirst().get().substring("sha256:".length());
        } catch (Exception e) {
            log.warn("Failed to extract subject from layer in {}", fsItem.getRepoPath(), e);
        }
        return null;
    }
}
