// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.convertion.provider;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.ws.rs.core.MediaType;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import lombok.extern.slf4j.Slf4j;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.manifest.ManifestListSchema2Deserializer;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.util.DockerSchemaUtils;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.convertion.DockerSchema2Converter;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jfrog.repomd.docker.v2.model.DockerDigest;

/**
 * Serves schema 2 manifests and manifest lists converted to schema 1, for clients that accept
 * nothing newer, reading what it needs from one repository.
 */
@Slf4j
public class DockerSchemaProvider {
    protected final Repo<DockerWorkContext> repo;

    public DockerSchemaProvider(Repo<DockerWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * @param acceptableMediaTypes the client's accepted types; conversions produce schema 1 whatever
     *                             they are
     */
    public DockerSchemaProvider(Repo<DockerWorkContext> repo, List<MediaType> acceptableMediaTypes) {
        this(repo);
    }

    /**
     * The image manifest as schema 1.
     *
     * @param configBytes  its config blob
     * @param manifestPath where it is stored, for the log
     */
    public Response convertSchema2ToSchema1(String dockerRepo, String tag, byte[] configBytes, JsonNode manifest,
            String manifestPath) throws IOException {
        List<DockerDigest> layers = new ArrayList<>();
        for (JsonNode layer : manifest.path("layers")) {
            layers.add(new DockerDigest(layer.path("digest").asText()));
        }
        log.debug("Converting manifest {} of {}:{} to schema 1", manifestPath, dockerRepo, tag);
        byte[] schema1 = DockerSchema2Converter.convert(dockerRepo, tag, configBytes, layers,
                repo.getWorkContext().getKeyPair());
        return schema1Response(schema1);
    }

    /**
     * The list's linux/amd64 image (else its first image with a known platform) as schema 1. The
     * image's manifest must be stored in this repository under "dockerRepo/sha256__hex/".
     *
     * @throws IOException when the list has no such image or it cannot be read
     */
    public Response convertSchema2ListToSchema1(String dockerRepo, String tag, byte[] manifestListBytes)
            throws IOException {
        ManifestListJson list = ManifestListSchema2Deserializer.deserialize(manifestListBytes, false);
        if (list == null) {
            throw new IOException("Not a manifest list: " + dockerRepo + ":" + tag);
        }
        ManifestListJson.ManifestJson chosen = null;
        for (ManifestListJson.ManifestJson child : list.manifests) {
            if (!child.getManifestType().isNewManifest() || child.platform == null) {
                continue;
            }
            String os = child.platform.path("os").asText("");
            String architecture = child.platform.path("architecture").asText("");
            if ("linux".equals(os) && "amd64".equals(architecture)) {
                chosen = child;
                break;
            }
            if (chosen == null && !"unknown".equals(architecture) && !architecture.isEmpty()) {
                chosen = child;
            }
        }
        if (chosen == null) {
            throw new IOException("No image of a known platform in the list " + dockerRepo + ":" + tag);
        }
        String digestFolder = new DockerDigest(chosen.digest).filename();
        String childPath = DockerUtils.getManifestRelativePath(dockerRepo, digestFolder);
        if (!repo.exists(childPath)) {
            throw new IOException("Manifest " + chosen.digest + " of the list " + dockerRepo + ":" + tag
                    + " is not stored in " + repo.getId());
        }
        byte[] childBytes;
        try (InputStream in = repo.read(childPath)) {
            childBytes = in.readAllBytes();
        }
        byte[] config = DockerSchemaUtils.fetchSchema2ManifestConfig(repo, childBytes, dockerRepo, digestFolder);
        return convertSchema2ToSchema1(dockerRepo, tag, config, DockerUtils.objectMapper.readTree(childBytes),
                childPath);
    }

    /**
     * A config blob ("sha256__hex") wherever this repository's work context finds it, or null.
     */
    public Artifact fetchConfigGlobally(String dockerRepo, String configFilename) {
        log.debug("Searching config blob {} of {} beyond {}", configFilename, dockerRepo, repo.getId());
        return repo.getWorkContext().findBlob(repo.getId(), configFilename, DockerSearchBlobPolicy.EITHER);
    }

    private static Response schema1Response(byte[] schema1) {
        return Response.ok(schema1)
                .header(HttpHeaders.CONTENT_TYPE, ManifestType.Schema1.toString())
                .header(HttpHeaders.CONTENT_LENGTH, schema1.length)
                .header("Docker-Content-Digest", "sha256:" + sha256Hex(schema1))
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .build();
    }

    private static String sha256Hex(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
