/*
 * Reads evidence data from one manifest layer. For each supported layer, the notification service
 * calls getPublicKey and then getSubject, and either method may return null.
 */
package org.talleto.addon.docker.evidence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.talleto.fs.ItemInfo;
import org.talleto.sapi.fs.VfsItem;

public interface EvidenceHandler {
    String getPublicKey(JsonNode layer, ObjectMapper objectMapper, VfsItem<? extends ItemInfo> fsItem) throws IOException;
    String getSubject(JsonNode layer, ObjectMapper objectMapper, VfsItem<? extends ItemInfo> fsItem, String blobContent);
}
