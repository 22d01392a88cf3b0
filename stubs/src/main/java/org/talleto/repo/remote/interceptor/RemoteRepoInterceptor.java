// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.remote.interceptor;

import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;

/** Hooks around a remote repository's requests to its remote. */
public interface RemoteRepoInterceptor {

    /** Headers added to the map are sent with the outgoing request. */
    void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, Request incomingRequest,
            HeadersMultiMap headers, RepoPath repoPath);

    /** Adds the checksums the remote's response tells for the path. */
    void resolveChecksumInformation(RepoPath repoPath, CloseableHttpResponse response, Set<ChecksumInfo> resultingChecksums);

    ExpiryAction shouldExpireCachedResource(RepoResource cachedResource, RepoResource remoteResource);

    void afterRemoteDownload(RepoResource repoResource);
}
