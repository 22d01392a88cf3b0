// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.common.repomd;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.repo.RepoPath;

/**
 * Base of the package work contexts the host hands to the package libraries, bound to one
 * repository path.
 */
public class PackageWorkContext {

    protected final RepoPath repoPath;
    // The caller's authentication, kept while this thread runs as the system user.
    private Authentication savedAuthentication;

    public PackageWorkContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    /**
     * Runs the current thread as the system user until unsetSystem is called.
     */
    protected void setSystem() {
        savedAuthentication = SecurityContextHolder.getContext().getAuthentication();
        ContextHelper.get().beanForType(SecurityService.class).authenticateAsSystem();
    }

    /**
     * Gives the thread back the authentication it had before setSystem.
     */
    protected void unsetSystem() {
        SecurityContextHolder.getContext().setAuthentication(savedAuthentication);
        savedAuthentication = null;
    }
}
