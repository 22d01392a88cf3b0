// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.request;

import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Getter;
import org.apache.http.HttpResponse;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/**
 * An internal request whose storage path is decided from the remote response, and whose expired cached
 * resource may be served again when the predicate says so.
 */
@Getter
public class ConditionalInternalArtifactoryRequest extends InternalArtifactoryRequest {
    // Gives the path (in the repository) to store the remote response under; may throw to refuse it.
    private final Function<HttpResponse, String> storagePathResolver;
    private final Predicate<RepoResource> unexpireCachedResource;

    public ConditionalInternalArtifactoryRequest(RepoPath repoPath, Function<HttpResponse, String> storagePathResolver,
            Predicate<RepoResource> unexpireCachedResource) {
        super(repoPath, false);
        this.storagePathResolver = storagePathResolver;
        this.unexpireCachedResource = unexpireCachedResource;
    }
}
