// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

import java.util.Enumeration;

import org.talleto.repo.RepoPath;

/** A context for a plain lookup of a path, with no client request behind it (no headers, no parameters). */
public class NullRequestContext implements InternalRequestContext {
    private final Request request;

    public NullRequestContext(RepoPath repoPath) {
        this.request = new Request() {
            @Override
            public RepoPath getRepoPath() {
                return repoPath;
            }

            @Override
            public Enumeration<String> getHeaderValues(String headerName) {
                return null;
            }

            @Override
            public String getParameter(String name) {
                return null;
            }
        };
    }

    @Override
    public Request getRequest() {
        return request;
    }
}
