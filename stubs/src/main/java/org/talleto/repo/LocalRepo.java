// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import java.io.IOException;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.model.LocalConfig;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.storage.fs.MutableVfsFile;

/** A repository whose files are in this server's storage. */
public interface LocalRepo<D extends LocalRepoDescriptor, C extends LocalConfig> extends Repo {

    @Override
    D getDescriptor();

    @Override
    C getRepoConfig();

    /** The stored file at the request's path, or an unfound resource. */
    RepoResource getInfo(InternalRequestContext context);

    ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, RepoResource resource)
            throws IOException, RepoRejectException;

    /** The file's content, or a NullResourceStreamHandle when there is no such file. */
    ResourceStreamHandle getFileContent(RepoPath repoPath);

    /** The file's content as UTF-8 text, or null. */
    String getTextFileContent(RepoPath repoPath);

    /** The stored file, or null. */
    VfsFile<?> getImmutableFile(RepoPath repoPath);

    /** The stored file opened for writing, or null when there is no such file. */
    MutableVfsFile getMutableFile(RepoPath repoPath);
}
