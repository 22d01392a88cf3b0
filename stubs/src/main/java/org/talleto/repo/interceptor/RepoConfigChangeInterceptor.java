// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.interceptor;

/** Called before repository configuration changes are saved. */
public interface RepoConfigChangeInterceptor {

    void onBeforeSave(RepoConfigChanges repoConfigChanges);
}
