// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.packagetype.configuration;

import lombok.Data;

import org.talleto.repo.packagetype.DockerApiVersion;

/** The Docker package settings of a repository. */
@Data
public class DockerConfiguration {
    private DockerApiVersion dockerApiVersion = DockerApiVersion.V2;
    private boolean blockPushingSchema1;
    // Tags kept per image (1 keeps only the latest); and the most tags an image may have (0 = no limit).
    private int dockerTagRetention = 1;
    private int maxUniqueTags;
    // Project id that a remote registry puts after "v2/" in its URLs.
    private String dockerProjectId;
    // Foreign layers (layers with "urls") are fetched from their URLs and cached.
    private ExternalDependencies externalDependencies = new ExternalDependencies();
    private boolean cachingLocalForeignLayersEnabled;
}
