/*
 * Weighs each blob cache entry as the summed byte lengths of its key, repository key and path,
 * using the platform default charset.
 */
package org.talleto.addon.docker;

import com.google.common.cache.Weigher;

import javax.annotation.ParametersAreNonnullByDefault;

import org.talleto.repo.RepoPath;

public class RepoPathBytesWeigher implements Weigher<String, RepoPath> {

    @Override
    @ParametersAreNonnullByDefault
    public int weigh(String key, RepoPath value) {
        return key.getBytes().length + value.getRepoKey().getBytes().length + value.getPath().getBytes().length;
    }
}
