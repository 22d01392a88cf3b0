// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.security;

import lombok.Data;

@Data
public class SecurityDescriptor {
    // When set, a resource the user may not read is reported as not found.
    private boolean hideUnauthorizedResources;
}
