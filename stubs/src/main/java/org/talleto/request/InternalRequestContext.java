// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

/** The context of resolving a request inside the server. */
public interface InternalRequestContext {

    Request getRequest();

    default String getRepoKey() {
        return getRequest().getRepoPath().getRepoKey();
    }

    /** The requested path inside the repository. */
    default String getResourcePath() {
        return getRequest().getRepoPath().getPath();
    }
}
