// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jfrog.repomd.docker.v2.model.DockerDigest;

/**
 * Helpers around manifest schemas: the manifest type of a stored manifest, its config blob, and
 * the empty layer.
 */
public final class DockerSchemaUtils {
    /** An empty layer: a gzip-compressed, empty tar archive (its two 512-byte end blocks). */
    private static final byte[] EMPTY_BLOB = gzip(new byte[1024]);
    private static final DockerDigest EMPTY_BLOB_DIGEST = new DockerDigest("sha256:" + sha256Hex(EMPTY_BLOB));

    private DockerSchemaUtils() {
    }

    public static boolean isEmptyBlob(DockerDigest digest) {
        return EMPTY_BLOB_DIGEST.equals(digest);
    }

    public static Response emptyBlobGetResponse() {
        return emptyBlobHeaders(Response.ok(EMPTY_BLOB)).build();
    }

    public static Response emptyBlobHeadResponse() {
        return emptyBlobHeaders(Response.ok()).build();
    }

    private static Response.ResponseBuilder emptyBlobHeaders(Response.ResponseBuilder response) {
        return response.type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header(HttpHeaders.CONTENT_LENGTH, EMPTY_BLOB.length)
                .header("Docker-Content-Digest", EMPTY_BLOB_DIGEST.toString())
                .header("Docker-Distribution-Api-Version", "registry/2.0");
    }

    /**
     * The type of the stored manifest: from its "docker.manifest.type" attribute, else from its
     * content; signed schema 1 when neither tells.
     */
    public static ManifestType getManifestType(String manifestPath, Repo<DockerWorkContext> repo) {
        ManifestType type = ManifestType.fromExactMatch(repo.getAttribute(manifestPath, "docker.manifest.type"));
        if (type != null) {
            return type;
        }
        try (InputStream in = repo.read(manifestPath)) {
            type = in == null ? null : ManifestType.fromExactMatch(in.readAllBytes());
        } catch (IOException e) {
            type = null;
        }
        return type != null ? type : ManifestType.Schema1Signed;
    }

    /**
     * The config blob of a schema 2 / OCI manifest: from the tag folder "dockerRepo/tag/" of the
     * repository, else from wherever the repository's work context finds it.
     *
     * @throws IOException when the manifest names no config or the blob cannot be found or read
     */
    public static byte[] fetchSchema2ManifestConfig(Repo<DockerWorkContext> repo, byte[] manifestBytes,
            String dockerRepo, String tag) throws IOException {
        JsonNode digestNode = DockerUtils.objectMapper.readTree(manifestBytes).path("config").path("digest");
        if (!digestNode.isTextual()) {
            throw new IOException("Manifest of " + dockerRepo + ":" + tag + " has no config digest");
        }
        String filename = new DockerDigest(digestNode.asText()).filename();
        String localPath = DockerUtils.getBlobPath(dockerRepo, tag, filename);
        if (repo.exists(localPath)) {
            try (InputStream in = repo.read(localPath)) {
                return in.readAllBytes();
            }
        }
        DockerWorkContext workContext = repo.getWorkContext();
        Artifact blob = workContext.findBlob(repo.getId(), filename, DockerSearchBlobPolicy.EITHER);
        if (blob == null) {
            throw new IOException("Config blob " + filename + " of " + dockerRepo + ":" + tag + " not found");
        }
        try (InputStream in = workContext.readGlobal(blob.toRepoPath())) {
            if (in == null) {
                throw new IOException("Config blob " + blob.toRepoPath() + " cannot be read");
            }
            return in.readAllBytes();
        }
    }

    private static byte[] gzip(byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String sha256Hex(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
