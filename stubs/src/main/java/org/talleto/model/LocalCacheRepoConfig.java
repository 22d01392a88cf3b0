// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Getter;
import lombok.Setter;

/** Configuration of a remote repository's cache ("<remote key>-cache"). */
@Getter
@Setter
public class LocalCacheRepoConfig extends LocalConfig {
    private RemoteRepoConfig remoteRepoConfig;
}
