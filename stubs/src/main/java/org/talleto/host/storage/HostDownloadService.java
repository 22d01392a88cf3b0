// Stand-in for the host: the download service, serving stored files and fetching remote ones.
package org.talleto.host.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.fs.FileInfo;
import org.talleto.host.storage.HostRemoteFetcher.Fetched;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DockerManifestResponse;

/**
 * A local or cache repository serves its stored file; a remote repository goes through {@link HostRemoteFetcher};
 * a virtual repository tries its members in order. A folder path throws {@link FileExpectedException}.
 */
@Slf4j
@Component
public class HostDownloadService implements DownloadService {
    @Autowired
    private HostRepositoryService repositoryService;
    @Autowired
    private HostRemoteFetcher remoteFetcher;

    @Override
    public void process(InternalArtifactoryRequest request, JerseyArtifactoryResponse response) {
        Fetched result = resolve(request, request.getRepoPath().getRepoKey(), new LinkedHashSet<>());
        if (result.node() == null) {
            response.sendError(result.status(), result.message(), log);
            return;
        }
        response.getHeaders().putAll(headers(result.node()));
        if (!request.isHeadOnly()) {
            response.setBody(new ByteArrayInputStream(result.node().content));
        }
    }

    @Override
    public void process(InternalArtifactoryRequest request, DockerManifestResponse response) throws IOException {
        Fetched result = resolve(request, request.getRepoPath().getRepoKey(), new LinkedHashSet<>());
        if (result.node() == null) {
            response.setStatus(result.status());
            response.setStatusMessage(result.message());
            if (result.headers() != null) {
                for (Header header : result.headers()) {
                    response.getHeaders().put(header.getName(), header.getValue());
                }
            }
            return;
        }
        headers(result.node()).forEach(response.getHeaders()::put);
        if (!request.isHeadOnly()) {
            response.getOutputStream().write(result.node().content);
        }
    }

    private Fetched resolve(InternalArtifactoryRequest request, String repoKey, Set<String> visited) {
        RepoPath repoPath = request.getRepoPath();
        RemoteRepo remote = repositoryService.remoteRepositoryByKey(repoKey);
        if (remote != null) {
            return remoteFetcher.fetch(remote, request);
        }
        VirtualRepo virtual = repositoryService.virtualRepositoryByKey(repoKey);
        if (virtual != null) {
            if (visited.add(repoKey) && virtual.accepts(repoPath)) {
                for (String member : virtual.getRepoConfig().getRepoTypeConfig().getRepositoryRefs()) {
                    Fetched fetched = resolve(request, member, visited);
                    if (fetched.node() != null) {
                        return fetched;
                    }
                }
            }
            return Fetched.missing(HttpStatus.SC_NOT_FOUND, "Could not find '" + repoPath.getPath() + "' in '"
                    + repoKey + "'", null);
        }
        StoredNode node = repositoryService.nodeIn(repoKey, repoPath.getPath());
        if (node != null && node.folder) {
            throw new FileExpectedException(repoPath);
        }
        return node != null ? Fetched.found(node) : Fetched.missing(HttpStatus.SC_NOT_FOUND,
                "Could not find '" + repoPath.getPath() + "' in '" + repoKey + "'", null);
    }

    private static Map<String, String> headers(StoredNode node) {
        FileInfo info = node.fileInfo();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", info.getMimeType());
        headers.put("Content-Length", String.valueOf(info.getSize()));
        headers.put("Last-Modified", DateUtils.formatDate(new Date(info.getLastModified())));
        headers.put("ETag", info.getSha1());
        headers.put("X-Checksum-Sha1", info.getSha1());
        headers.put("X-Checksum-Sha256", info.getSha2());
        headers.put("X-Checksum-Md5", info.getMd5());
        return headers;
    }
}
