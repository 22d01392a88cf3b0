// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.handler;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.jfrog.repomd.docker.v2.model.DockerDigest;

/**
 * The Docker Registry HTTP API v2 operations of one repository. dockerRepo is the image name
 * (e.g. "library/busybox"); a reference is a tag or a digest.
 */
public interface DockerV2RepoHandler {

    Response ping();

    Response isBlobExists(String dockerRepo, DockerDigest digest);

    Response getBlob(String dockerRepo, DockerDigest digest);

    /** Status of an upload in progress. */
    Response getPatchedBlob(String dockerRepo, String uuid);

    Response getBlobStream(String dockerRepo, DockerDigest digest);

    /** Starts an upload, or mounts the blob with the mount digest when it can be found. */
    Response startBlobUpload(String dockerImage, DockerDigest mount);

    Response patchBlobUpload(String dockerRepo, String uuid, InputStream body, String contentRange);

    Response putBlobUploadComplete(String dockerRepo, DockerDigest digest, String uuid, InputStream body);

    Response uploadManifest(String dockerRepo, String reference, InputStream body);

    Response getManifest(String dockerRepo, String reference);

    Response headManifest(String dockerRepo, String reference);

    Response deleteManifest(String dockerRepo, String reference);

    Response getTags(String dockerRepo, int maxEntries, String lastEntry, boolean repoPathRequest);

    Response catalog(int maxEntries, String lastEntry, boolean repoPathRequest);

    Response getReferrers(String dockerRepo, String reference, String artifactType);

    /** The manifest lists that hold the manifest of the tag. */
    Response getParentManifests(String dockerRepo, String tag);

    String repoKey();
}
