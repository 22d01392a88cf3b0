// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.model;

import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.jfrog.repomd.docker.exception.DockerBadRequestException;

/**
 * A content digest "algorithm:hex", e.g. "sha256:0a1b...". Stored in paths as "algorithm__hex".
 */
@Getter
@EqualsAndHashCode
public class DockerDigest {
    private static final Pattern ALGORITHM = Pattern.compile("[a-z0-9]+(?:[+._-][a-z0-9]+)*");
    private static final Pattern ENCODED = Pattern.compile("[a-zA-Z0-9=_-]+");
    private static final Pattern SHA256_HEX = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern SHA512_HEX = Pattern.compile("[a-f0-9]{128}");

    private final String alg;
    private final String hex;

    /**
     * @throws DockerBadRequestException when the value is not a valid digest
     */
    public DockerDigest(String digest) {
        int colon = digest == null ? -1 : digest.indexOf(':');
        if (colon <= 0 || !isValid(digest.substring(0, colon), digest.substring(colon + 1))) {
            throw new DockerBadRequestException("Invalid digest: " + digest);
        }
        this.alg = digest.substring(0, colon);
        this.hex = digest.substring(colon + 1);
    }

    public static boolean isValidDigest(String digest) {
        int colon = digest == null ? -1 : digest.indexOf(':');
        return colon > 0 && isValid(digest.substring(0, colon), digest.substring(colon + 1));
    }

    /**
     * A sha256 digest from its bare hex, or from its full "sha256:hex" form.
     */
    public static DockerDigest fromSha2(String sha2) {
        return new DockerDigest(sha2.startsWith("sha256:") ? sha2 : "sha256:" + sha2);
    }

    public boolean isSha2() {
        return "sha256".equals(alg);
    }

    /**
     * The form used as a file or folder name: "algorithm__hex".
     */
    public String filename() {
        return alg + "__" + hex;
    }

    @Override
    public String toString() {
        return alg + ":" + hex;
    }

    private static boolean isValid(String alg, String hex) {
        if (!ALGORITHM.matcher(alg).matches() || !ENCODED.matcher(hex).matches()) {
            return false;
        }
        return switch (alg) {
            case "sha256" -> SHA256_HEX.matcher(hex).matches();
            case "sha512" -> SHA512_HEX.matcher(hex).matches();
            default -> true;
        };
    }
}
