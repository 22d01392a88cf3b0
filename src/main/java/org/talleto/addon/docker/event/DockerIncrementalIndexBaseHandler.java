/*
 * Generic base for incremental updates of one Docker index file at pathToFile. Subclasses define
 * the model type and how ADD and REMOVE events change it. Callers read the current model, apply
 * events through handleEvent, then write the model back. The model is stored as JSON through the
 * shared object mapper.
 */
package org.talleto.addon.docker.event;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import lombok.Getter;

import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.repomd.docker.util.DockerUtils;

@Getter
public abstract class DockerIncrementalIndexBaseHandler<T> {
    private final String type;
    private final RepoPath pathToFile;

    protected DockerIncrementalIndexBaseHandler(RepoPath pathToFile, String type) {
        this.type = type;
        this.pathToFile = pathToFile;
    }

    public String getRepoKey() {
        return pathToFile.getRepoKey();
    }

    /**
     * An event whose type is null matches neither branch, so it is ignored without error.
     */
    public void handleEvent(DockerIndexEvent indexEvent, T currentResult) {
        if (DockerIndexEvent.EventType.ADD == indexEvent.getType()) {
            handleAddEvent(indexEvent, currentResult);
        } else if (DockerIndexEvent.EventType.REMOVE == indexEvent.getType()) {
            handleRemoveEvent(indexEvent, currentResult);
        }
    }

    public abstract Class<T> getModelClass();

    public abstract int getModelSize(@Nonnull T model);

    protected abstract void handleRemoveEvent(DockerIndexEvent indexEvent, T currentResult);

    protected abstract void handleAddEvent(DockerIndexEvent indexEvent, T currentResult);

    /**
     * This reads from the path passed in, not from the pathToFile field, so a caller can point it
     * at another file.
     */
    public T getCurrentResultsFromIndex(InternalRepositoryService repositoryService, RepoPath pathToFile)
            throws IOException {
        return DockerUtil.readFromLocalFedOrCachedRepo(repositoryService, pathToFile, getModelClass());
    }

    public void writeResultsToFile(InternalRepositoryService repositoryService, RepoPath pathToFile,
                                   T currentResults) throws IOException, RepoRejectException {
        // The whole model is serialized into memory before saving. The stream is closed by
        // try-with-resources whether or not the save throws.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(DockerUtils.objectMapper.writeValueAsBytes(currentResults))) {
            repositoryService.saveFileInternal(pathToFile, inputStream);
        }
    }
}
