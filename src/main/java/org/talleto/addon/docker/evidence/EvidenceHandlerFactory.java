/*
 * Picks a handler by layer media type and returns a new instance for each call. Any other type
 * gives null, which tells the caller to skip that layer.
 */
package org.talleto.addon.docker.evidence;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class EvidenceHandlerFactory {
    public static EvidenceHandler getEvidenceHandler(String type) {
        return switch (type) {
            case "application/vnd.dsse.envelope.v1+json" -> new DsseEvidenceHandler();
            case "application/vnd.dev.sigstore.bundle.v0.3+json" -> new SigstoreEvidenceHandler();
            default -> null;
        };
    }
}
