// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.crypto;

import org.talleto.common.home.ArtifactoryHome;

public final class CryptoHelper {

    private CryptoHelper() {
    }

    /**
     * Returns the clear text of a stored secret. The stand-in host keeps no master key and stores
     * secrets in clear, so the value is returned as it is.
     */
    public static String decryptIfNeeded(ArtifactoryHome home, String value) {
        return value;
    }
}
