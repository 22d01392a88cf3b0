// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

import java.util.Enumeration;

import org.talleto.repo.RepoPath;

/** A request for a repository path. */
public interface Request {

    RepoPath getRepoPath();

    /** The values of a header, or null when it is absent. */
    Enumeration<String> getHeaderValues(String headerName);

    String getParameter(String name);
}
