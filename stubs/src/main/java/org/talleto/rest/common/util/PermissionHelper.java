// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.common.util;

import org.talleto.security.ArtifactoryPermission;

public interface PermissionHelper {
    /**
     * Throws a ForbiddenException when the current user lacks the permission on the repository.
     */
    void assertPermission(String repoKey, ArtifactoryPermission permission);
}
