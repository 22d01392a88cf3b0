// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

import lombok.Data;

/** Server-wide Docker settings; a null value means "not set here". */
@Data
public class DockerGeneralConfig {
    private Boolean completeManifestOverrideEnabled;
}
