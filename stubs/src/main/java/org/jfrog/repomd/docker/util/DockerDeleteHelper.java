// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;

/**
 * Deletes V1 repositories and tags (see {@link DockerUtils} for the layout). The images stay, as
 * other repositories may stand on them.
 */
@Slf4j
public class DockerDeleteHelper {
    private final Repo<DockerWorkContext> repo;

    public DockerDeleteHelper(Repo<DockerWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * Deletes the V1 repository "namespace/repository" with all its tags and its image index.
     */
    public void deleteRepository(String namespace, String repository) throws IOException {
        String folder = "repositories/" + namespace + "/" + repository;
        deleteFolder(folder);
        log.info("Deleted docker repository '{}/{}' from '{}'", namespace, repository, repo.getId());
    }

    /**
     * Deletes one tag of the V1 repository "namespace/repository" and re-indexes its images.
     */
    public void deleteRepositoryTag(String namespace, String repository, String tag) throws IOException {
        deleteFolder("repositories/" + namespace + "/" + repository + "/" + tag);
        new DockerBaseHelper().syncIndexImages(repo, namespace + "/" + repository);
        log.info("Deleted docker tag '{}/{}:{}' from '{}'", namespace, repository, tag, repo.getId());
    }

    private void deleteFolder(String folder) throws IOException {
        if (!repo.exists(folder)) {
            throw new IOException("Unable to find '" + folder + "' in '" + repo.getId() + "'");
        }
        if (!repo.canDelete(folder)) {
            throw new IOException("No permission to delete '" + folder + "' in '" + repo.getId() + "'");
        }
        if (!repo.delete(folder)) {
            throw new IOException("Failed to delete '" + folder + "' in '" + repo.getId() + "'");
        }
    }
}
