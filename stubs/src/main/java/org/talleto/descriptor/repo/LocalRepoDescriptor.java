// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

import lombok.Getter;

@Getter
public class LocalRepoDescriptor extends RepoBaseDescriptor {
    private DockerApiVersion dockerApiVersion = DockerApiVersion.V2;

    /** Takes the version's name, e.g. "V2". */
    public void setDockerApiVersion(String dockerApiVersion) {
        this.dockerApiVersion = DockerApiVersion.valueOf(dockerApiVersion);
    }
}
