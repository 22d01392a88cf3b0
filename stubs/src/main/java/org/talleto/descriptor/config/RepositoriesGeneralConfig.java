// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.config;

import lombok.Data;

import org.talleto.descriptor.repo.DockerGeneralConfig;

@Data
public class RepositoriesGeneralConfig {
    private DockerGeneralConfig docker = new DockerGeneralConfig();
}
