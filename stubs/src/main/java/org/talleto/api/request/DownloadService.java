// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.request;

import java.io.IOException;

import org.talleto.request.DockerManifestResponse;

/**
 * Serves a repository path into a response: from storage, or (for a remote repository) from the remote
 * then cached.
 */
public interface DownloadService {

    void process(InternalArtifactoryRequest request, JerseyArtifactoryResponse response) throws IOException;

    void process(InternalArtifactoryRequest request, DockerManifestResponse response) throws IOException;
}
