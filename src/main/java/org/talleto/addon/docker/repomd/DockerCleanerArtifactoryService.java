/*
 * Binds the generic ArtifactoryService to the Docker cleanup work context, passing the context and
 * repository key unchanged to the superclass.
 */
package org.talleto.addon.docker.repomd;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.jfrog.repomd.docker.v2.DockerCleanupWorkContext;

public class DockerCleanerArtifactoryService extends ArtifactoryService<DockerCleanupWorkContext> {
    public DockerCleanerArtifactoryService(DockerCleanupWorkContext context, String repoKey) {
        super(context, repoKey);
    }
}
