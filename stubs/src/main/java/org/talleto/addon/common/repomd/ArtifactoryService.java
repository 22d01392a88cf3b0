// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.common.repomd;

import jakarta.ws.rs.core.Response;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.DirectoryItem;
import org.jfrog.repomd.DownloadContext;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.v2.ArtifactSearcher;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.metrics.framework.adoption.FeatureAdoptionService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.storage.db.search.NodeSearcher;

/**
 * The host's side of a package library repository: one repository of the host, read and written
 * through the host services as the current user.
 */
public class ArtifactoryService<C> implements Repo<C> {

    /** Turns an AQL file row into the info of the file it names. */
    public static final Function<AqlItem, FileInfo> toFileInfo = item ->
            ContextHelper.get().beanForType(InternalRepositoryService.class).getFileInfo(AqlUtils.fromAql(item));

    protected final C workContext;
    protected final String repoKey;
    protected final InternalRepositoryService repoService;
    protected final PropertiesService propertiesService;
    protected final AuthorizationService authorizationService;
    protected final FeatureAdoptionService featureAdoptionService;
    protected final ArtifactSearcher artifactSearcher;
    protected final NodeSearcher nodeSearcher;

    public ArtifactoryService(C workContext, String repoKey) {
        this.workContext = workContext;
        this.repoKey = repoKey;
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
        this.authorizationService = ContextHelper.get().beanForType(AuthorizationService.class);
        this.featureAdoptionService = ContextHelper.get().beanForType(FeatureAdoptionService.class);
        this.artifactSearcher = ContextHelper.get().beanForType(ArtifactSearcher.class);
        this.nodeSearcher = ContextHelper.get().beanForType(NodeSearcher.class);
    }

    protected RepoPath repoPath(String path) {
        return RepoPathFactory.create(repoKey, path);
    }

    @Override
    public String getId() {
        return repoKey;
    }

    @Override
    public C getWorkContext() {
        return workContext;
    }

    @Override
    public boolean exists(String path) {
        return repoService.exists(repoPath(path));
    }

    @Override
    public InputStream read(String path) {
        ResourceStreamHandle handle = repoService.getResourceStreamHandle(repoPath(path));
        // Closing the stream releases the handle too.
        return new FilterInputStream(handle.getInputStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    handle.close();
                }
            }
        };
    }

    @Override
    public void write(String path, InputStream content) {
        try {
            repoService.saveFileInternal(repoPath(path), content);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to write '" + repoKey + "/" + path + "': " + e.getMessage(), e);
        }
    }

    @Override
    public boolean delete(String path) {
        try {
            repoService.undeploy(repoPath(path));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public Artifact artifact(String path) {
        RepoPath repoPath = repoPath(path);
        if (!repoService.exists(repoPath)) {
            return null;
        }
        try {
            return new ArtifactoryArtifact(repoService.getFileInfo(repoPath));
        } catch (RuntimeException e) {
            // a folder has no file info
            return null;
        }
    }

    @Override
    public Optional<InputStream> artifactStream(String path) {
        return exists(path) ? Optional.of(read(path)) : Optional.empty();
    }

    @Override
    public Iterable<DirectoryItem> children(String path) {
        return artifactSearcher.findChildren(repoKey, path);
    }

    @Override
    public Iterable<Artifact> findArtifacts(String path, String name) {
        return artifactSearcher.findArtifacts(repoKey, path, name);
    }

    @Override
    public String getAttribute(String path, String key) {
        return propertiesService.getProperties(repoPath(path)).getFirst(key);
    }

    @Override
    public Set<?> getAttributes(String path, String key) {
        Properties properties = propertiesService.getProperties(repoPath(path));
        return key == null ? properties.entries() : properties.get(key);
    }

    @Override
    public void setAttributes(String path, String key, Object... values) {
        RepoPath repoPath = repoPath(path);
        Properties properties = propertiesService.getProperties(repoPath);
        Set<String> stringValues = new LinkedHashSet<>();
        for (Object value : values) {
            stringValues.add(String.valueOf(value));
        }
        properties.replaceValues(key, stringValues);
        propertiesService.setProperties(repoPath, properties, true);
    }

    @Override
    public boolean canRead(String path) {
        return authorizationService.canRead(repoPath(path));
    }

    // The authorization service offers read and manage checks; deploy, delete and annotate are
    // held to the manage check.
    @Override
    public boolean canWrite(String path) {
        return authorizationService.canManage(repoPath(path));
    }

    @Override
    public boolean canDelete(String path) {
        return authorizationService.canManage(repoPath(path));
    }

    @Override
    public boolean canAnnotate(String path) {
        return authorizationService.canManage(repoPath(path));
    }

    @Override
    public Response download(DownloadContext downloadContext) {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath(downloadContext.getPath()), false);
        request.addHeaders(downloadContext.getRequestHeaders());
        JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();
        try {
            ContextHelper.get().beanForType(DownloadService.class).process(request, response);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to download '" + downloadContext.getPath() + "': " + e.getMessage(),
                    e);
        }
        return response.build();
    }

    /**
     * Copies a file or folder of this repository to the target repository.
     */
    public MoveMultiStatusHolder copy(String sourcePath, String targetPath, String targetRepoKey) {
        return repoService.copy(repoPath(sourcePath), RepoPathFactory.create(targetRepoKey, targetPath), false, true,
                true, false, null, true);
    }
}
