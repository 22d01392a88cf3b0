/*
 * Spring configuration that builds Docker repo contexts. The RepoPath overload takes the path's
 * repo key and passes it to the String overload, which hands it to
 * DockerUtil.createDockerRepoContext.
 */
package org.talleto.addon.docker.util;

import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.repo.RepoPath;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DockerArtifactoryServiceFactory {
    public DockerArtifactoryService createDockerArtifactoryService(RepoPath repoPath) {
        return createDockerArtifactoryService(repoPath.getRepoKey());
    }

    public DockerArtifactoryService createDockerArtifactoryService(String repoKey) {
        return DockerUtil.createDockerRepoContext(repoKey);
    }
}
