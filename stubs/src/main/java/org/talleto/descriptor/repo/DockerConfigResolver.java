// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

import org.talleto.common.ConstantValues;

/** Resolves a Docker setting from the general config, falling back to the system constant when unset. */
public class DockerConfigResolver {

    public boolean resolveCompleteManifestOverrideEnabled(DockerGeneralConfig config) {
        if (config != null && config.getCompleteManifestOverrideEnabled() != null) {
            return config.getCompleteManifestOverrideEnabled();
        }
        return ConstantValues.dockerCompleteManifestOverrideEnabled.getBoolean();
    }
}
