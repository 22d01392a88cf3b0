/*
 * Deletes a whole Docker repository, identified by its namespace and repository folder names,
 * through a delete action. callUndeploy wraps the target's repo key in a DockerArtifactoryService
 * and a DockerDeleteHelper. It derives the two names from the selected path and passes them to the
 * helper's deleteRepository. Any IOException becomes an error on the returned status holder
 * instead of propagating. The confirmation, display and success texts are fixed strings.
 */
package org.talleto.addon.docker.web.action;

import java.io.IOException;

import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.common.StatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.DeleteAction;
import org.talleto.webapp.actionable.event.RepoAwareItemEvent;
import org.jfrog.repomd.docker.util.DockerDeleteHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteDockerRepoAction extends DeleteAction {

    private static final Logger log = LoggerFactory.getLogger(DeleteDockerRepoAction.class);

    @Override
    protected String getDeleteConfirmMessage(RepoAwareItemEvent event) {
        return "Are you sure you wish to delete this Docker repository?";
    }

    @Override
    public String getDisplayName(ActionableItem actionableItem) {
        return "Delete Docker Repo";
    }

    @Override
    public String getCssClass() {
        // Returns the base DeleteAction's simple name, so this action is styled like the generic
        // delete action.
        return DeleteAction.class.getSimpleName();
    }

    @Override
    protected StatusHolder callUndeploy(RepoPath targetRepoPath) {
        // Stays free of errors when the deletion succeeds, so callers read an empty holder as
        // success.
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        try {
            DockerDeleteHelper deleteHelper = new DockerDeleteHelper(createDockerRepoContext(targetRepoPath.getRepoKey()));
            // Element 0 is the namespace folder name, element 1 the repository folder name; the
            // delete call below relies on this order.
            String[] repoName = getDockerRepoName(targetRepoPath);
            deleteHelper.deleteRepository(repoName[0], repoName[1]);
        }catch (IOException e){
            // IOExceptions from both name extraction and the helper end up here, with the
            // exception's localized message and a log entry.
            statusHolder.error(e.getLocalizedMessage(), e, log);
        }
        return statusHolder;
    }

    @Override
    protected String getDeleteSuccessMessage(RepoPath targetRepoPath) {
        return "Successfully deleted docker repository.";
    }

    /**
     * A selected file is resolved to its parent folder first. For a path like "ns/img/layer",
     * repositoryDir is "img" and namespaceDir is "ns". Throws when either level has no parent.
     */
    private String[] getDockerRepoName(RepoPath targetRepoPath) throws IOException{
        RepoPath repositoryDir = targetRepoPath.isFolder() ? targetRepoPath : targetRepoPath.getParent();

        if(repositoryDir != null){
            RepoPath namespaceDir = repositoryDir.getParent();

            if(namespaceDir != null){
                return new String[]{namespaceDir.getName(), repositoryDir.getName()};
            }
        }

        throw new IOException("Unable to extract repository name");
    }

    private DockerArtifactoryService createDockerRepoContext(String targetRepoKey) {
        // The work context is rooted at the repository key itself, so the helper sees the whole
        // repository and not just the selected path.
        RepoPath repoPath = RepoPathFactory.create(targetRepoKey);
        DockerPackageWorkContext packageContext = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(packageContext,targetRepoKey);
    }

}
