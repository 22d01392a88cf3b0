// Stand-in for the host: a local repository (or a remote's cache) over the in-memory store.
package org.talleto.host.storage;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.io.NullResourceStreamHandle;
import org.talleto.model.LocalConfig;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.FileResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.storage.fs.MutableVfsFile;

/** Paths given to it are read in this repository's store, whatever repository key they carry. */
class HostLocalRepo<D extends LocalRepoDescriptor, C extends LocalConfig> implements LocalRepo<D, C> {
    protected final HostRepositoryService service;
    private final C config;
    private final D descriptor;

    HostLocalRepo(HostRepositoryService service, C config, D descriptor) {
        this.service = service;
        this.config = config;
        this.descriptor = descriptor;
    }

    @Override
    public String getKey() {
        return config.getKey();
    }

    @Override
    public D getDescriptor() {
        return descriptor;
    }

    @Override
    public C getRepoConfig() {
        return config;
    }

    @Override
    public boolean isBlackedOut() {
        return config.getRepoTypeConfig().isBlackedOut();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isPriorityResolution() {
        return config.getRepoTypeConfig().isPriorityResolution();
    }

    boolean accepts(String path) {
        return HostRepositoryService.accepts(config, path);
    }

    StoredNode file(String path) {
        StoredNode node = service.nodeIn(getKey(), path);
        return node == null || node.folder ? null : node;
    }

    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        StoredNode node = file(context.getResourcePath());
        return node == null ? new UnfoundRepoResource(new RepoPathImpl(getKey(), context.getResourcePath()),
                "Could not find '" + context.getResourcePath() + "' in '" + getKey() + "'", HttpStatus.SC_NOT_FOUND)
                : resource(node);
    }

    protected RepoResource resource(StoredNode node) {
        return new FileResource(node.fileInfo());
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, RepoResource resource)
            throws IOException {
        StoredNode node = file(resource.getRepoPath().getPath());
        if (node == null) {
            throw new IOException("Could not find '" + resource.getRepoPath().getPath() + "' in '" + getKey() + "'");
        }
        return node.handle();
    }

    @Override
    public ResourceStreamHandle getFileContent(RepoPath repoPath) {
        StoredNode node = file(repoPath.getPath());
        return node == null ? new NullResourceStreamHandle() : node.handle();
    }

    @Override
    public String getTextFileContent(RepoPath repoPath) {
        StoredNode node = file(repoPath.getPath());
        return node == null ? null : node.text();
    }

    @Override
    public VfsFile<?> getImmutableFile(RepoPath repoPath) {
        StoredNode node = file(repoPath.getPath());
        return node == null ? null : new HostVfsFile(node, node.properties(), false, false);
    }

    @Override
    public MutableVfsFile getMutableFile(RepoPath repoPath) {
        StoredNode node = file(repoPath.getPath());
        return node == null ? null : new HostVfsFile(node, node.properties(), false, false);
    }
}
