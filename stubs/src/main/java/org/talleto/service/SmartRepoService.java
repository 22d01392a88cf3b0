// Stand-in for the host's API: only the members the addon calls.
package org.talleto.service;

public interface SmartRepoService {

    /** True when the remote repository's upstream is another server of the same kind. */
    boolean isSmartRepo(String repoKey);
}
