// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.request;

import org.talleto.repo.RepoPath;

public final class InternalRequestFactory {

    private InternalRequestFactory() {
    }

    public static InternalArtifactoryRequest createInternalRequestDisableRedirect(RepoPath repoPath) {
        return new InternalArtifactoryRequest(repoPath, true);
    }

    public static InternalArtifactoryRequest createInternalRequestEnableRedirect(RepoPath repoPath, String method) {
        boolean head = "HEAD".equalsIgnoreCase(method);
        return new InternalArtifactoryRequest(repoPath, false) {
            @Override
            public boolean isHeadOnly() {
                return head;
            }
        };
    }
}
