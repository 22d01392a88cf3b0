// Stand-in for the host: fetches a remote repository's files over HTTP into its cache, with the remote interceptors.
package org.talleto.host.storage;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.ConditionalInternalArtifactoryRequest;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.ExpiryAction;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.talleto.resource.FileResource;
import org.talleto.resource.RemoteRepoResource;

/**
 * A fresh cached copy is served as is. Otherwise the remote is asked with GET (the request's alternative URL if it
 * has one); a 401 Bearer challenge is answered with a token from the Docker addon. When a stale copy exists, the
 * request's unexpire predicate and the interceptors' expiry verdicts may keep it; else the answer is checked against
 * the checksums the interceptors resolve, stored in the cache (at the path the request's resolver picks) and handed
 * to afterRemoteDownload. A stale copy is served when the remote cannot be reached.
 */
@Slf4j
@Component
public class HostRemoteFetcher {
    @Autowired
    private HostRepositoryService repositoryService;
    @Autowired
    private ApplicationContext context;

    /** The stored (cache) file, or why there is none: a status, a message and the remote's headers. */
    record Fetched(StoredNode node, int status, String message, Header[] headers) {
        static Fetched found(StoredNode node) {
            return new Fetched(node, HttpStatus.SC_OK, null, null);
        }

        static Fetched missing(int status, String message, Header[] headers) {
            return new Fetched(null, status, message, headers);
        }
    }

    Fetched fetch(RemoteRepo remoteRepo, Request request) {
        HttpRepo repo = (HttpRepo) remoteRepo;
        String path = request.getRepoPath().getPath();
        RepoPath repoPath = new RepoPathImpl(repo.getKey(), path);
        HostLocalCacheRepo cache = (HostLocalCacheRepo) repo.getLocalCacheRepo();
        StoredNode stale = cache == null ? null : repositoryService.nodeIn(cache.getKey(), path);
        if (stale != null && stale.folder) {
            throw new FileExpectedException(repoPath);
        }
        if (stale != null && !cache.isExpired(stale)) {
            return Fetched.found(stale);
        }
        if (repo.isBlackedOut() || !repo.accepts(repoPath)) {
            return Fetched.missing(HttpStatus.SC_NOT_FOUND, "Path not accepted by '" + repo.getKey() + "'", null);
        }
        if (repo.isOffline() || repositoryService.isLocalGenerated(repo.getRepoConfig(), path)) {
            return stale != null ? Fetched.found(stale)
                    : Fetched.missing(HttpStatus.SC_NOT_FOUND, "Not found in '" + repo.getKey() + "'", null);
        }
        String url = repo.getRemoteUrl(new DownloadRequestContext(request));
        HttpGet get = new HttpGet(url);
        HeadersMultiMap headers = new HeadersMultiMap();
        interceptors().forEach(i -> i.beforeRemoteHttpMethodExecution(get, request, headers, repoPath));
        headers.forEach((name, values) -> values.forEach(value -> get.addHeader(name, value)));
        try (CloseableHttpResponse response = repo.executeMethod(get)) {
            int status = response.getStatusLine().getStatusCode();
            log.debug("Remote '{}' answered {} for GET {}", repo.getKey(), status, url);
            if (status < 200 || status >= 300) {
                return Fetched.missing(status, response.getStatusLine().getReasonPhrase(), response.getAllHeaders());
            }
            RemoteRepoResource remote = new RemoteRepoResource(HttpRepo.toFileInfo(repoPath, response),
                    new RepoPathImpl(repositoryService.storageKey(repo.getKey()), path), response.getAllHeaders(), url);
            if (stale != null) {
                FileResource cached = new FileResource(stale.fileInfo());
                cached.setExpired(true);
                remote.setCorrespondingCachedResource(cached);
                if (keepCached(request, cached, remote)) {
                    stale.updated = System.currentTimeMillis();
                    return Fetched.found(stale);
                }
            }
            String storagePath = request instanceof ConditionalInternalArtifactoryRequest conditional
                    && conditional.getStoragePathResolver() != null
                    ? conditional.getStoragePathResolver().apply(response) : path;
            byte[] content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            String mismatch = checksumMismatch(repoPath, response, content);
            if (mismatch != null) {
                log.warn("Not storing '{}' from '{}': {}", path, url, mismatch);
                return Fetched.missing(HttpStatus.SC_CONFLICT, mismatch, null);
            }
            StoredNode node = cache == null ? new StoredNode(repo.getKey(), storagePath, false, content, 0, null)
                    : repositoryService.store(new RepoPathImpl(cache.getKey(), storagePath), content, null);
            RemoteRepoResource downloaded = new RemoteRepoResource(HttpRepo.toFileInfo(new RepoPathImpl(repo.getKey(), storagePath),
                    response), node.repoPath(), response.getAllHeaders(), url);
            for (RemoteRepoInterceptor interceptor : interceptors()) {
                try {
                    interceptor.afterRemoteDownload(downloaded);
                } catch (RuntimeException e) {
                    log.warn("Remote interceptor {} failed: {}", interceptor.getClass().getSimpleName(), e.toString());
                }
            }
            return Fetched.found(node);
        } catch (IOException e) {
            log.debug("Failed to reach the remote of '{}' at '{}': {}", repo.getKey(), url, e.toString());
            return stale != null ? Fetched.found(stale)
                    : Fetched.missing(HttpStatus.SC_NOT_FOUND, "Failed to reach remote: " + e.getMessage(), null);
        } catch (RepoRejectException e) {
            return Fetched.missing(HttpStatus.SC_FORBIDDEN, e.getMessage(), null);
        }
    }

    private List<RemoteRepoInterceptor> interceptors() {
        return List.copyOf(context.getBeansOfType(RemoteRepoInterceptor.class).values());
    }

    /** The request's unexpire predicate first, then the interceptors in turn; no verdict means fetch again. */
    private boolean keepCached(Request request, FileResource cached, RemoteRepoResource remote) {
        if (request instanceof ConditionalInternalArtifactoryRequest conditional
                && conditional.getUnexpireCachedResource() != null
                && conditional.getUnexpireCachedResource().test(remote)) {
            return true;
        }
        for (RemoteRepoInterceptor interceptor : interceptors()) {
            ExpiryAction action = interceptor.shouldExpireCachedResource(cached, remote);
            if (action == ExpiryAction.EXPIRE) {
                return false;
            }
            if (action == ExpiryAction.DONT_EXPIRE_STOP) {
                return true;
            }
        }
        return false;
    }

    private String checksumMismatch(RepoPath repoPath, CloseableHttpResponse response, byte[] content) {
        Set<ChecksumInfo> claimed = new HashSet<>();
        interceptors().forEach(i -> i.resolveChecksumInformation(repoPath, response, claimed));
        for (ChecksumInfo checksum : claimed) {
            String actual = switch (checksum.getType()) {
                case sha1 -> StoredNode.digest("SHA-1", content);
                case sha256 -> StoredNode.digest("SHA-256", content);
                case md5 -> StoredNode.digest("MD5", content);
            };
            if (checksum.getActual() != null && !checksum.getActual().equalsIgnoreCase(actual)) {
                return "The remote's " + checksum.getType() + " '" + checksum.getActual() + "' does not match '"
                        + actual + "'";
            }
        }
        return null;
    }
}
