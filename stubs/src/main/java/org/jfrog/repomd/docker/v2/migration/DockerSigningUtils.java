// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.migration;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

public final class DockerSigningUtils {

    private DockerSigningUtils() {
    }

    /**
     * A new EC P-256 key pair, the kind schema 1 manifests are signed with.
     */
    public static KeyPair createKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to create a key pair", e);
        }
    }
}
