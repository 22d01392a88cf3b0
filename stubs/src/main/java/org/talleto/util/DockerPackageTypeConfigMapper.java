// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import org.talleto.repo.packagetype.configuration.DockerConfiguration;

/**
 * Maps a repository's package type configuration to the Docker configuration. Repository configs here already hold
 * their package settings as a Docker configuration, so the mapping hands that one back.
 */
public class DockerPackageTypeConfigMapper {
    public static final DockerPackageTypeConfigMapper INSTANCE = new DockerPackageTypeConfigMapper();

    public DockerConfiguration map(DockerConfiguration packageTypeConfig) {
        return packageTypeConfig;
    }
}
