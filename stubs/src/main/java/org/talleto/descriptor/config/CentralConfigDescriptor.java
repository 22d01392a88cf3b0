// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.config;

import lombok.Data;

import org.talleto.descriptor.security.SecurityDescriptor;

/** The server's central configuration. */
@Data
public class CentralConfigDescriptor {
    private RepositoriesGeneralConfig repositoriesGeneralConfig = new RepositoriesGeneralConfig();
    private SecurityDescriptor security = new SecurityDescriptor();
}
