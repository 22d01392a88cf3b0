// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.repo;

/**
 * Storage kind of a repository.
 */
public enum RepoType {
    LOCAL, REMOTE
}
