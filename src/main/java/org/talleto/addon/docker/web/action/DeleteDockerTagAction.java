/*
 * Deletes one Docker tag, identified by namespace, image and tag folder names, through a delete
 * action. callUndeploy builds a DockerDeleteHelper over a DockerArtifactoryService for the
 * target's repo key. It reads the three names from the selected path and passes them to
 * deleteRepositoryTag. Any IOException is recorded on the returned status holder instead of
 * propagating.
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

public class DeleteDockerTagAction extends DeleteAction {

    private static final Logger log = LoggerFactory.getLogger(DeleteDockerTagAction.class);

    @Override
    protected String getDeleteConfirmMessage(RepoAwareItemEvent event) {
        return "Are you sure you wish to delete this Docker tag?";
    }

    @Override
    public String getDisplayName(ActionableItem actionableItem) {
        return "Delete Docker Tag";
    }

    @Override
    public String getCssClass() {
        return DeleteAction.class.getSimpleName();
    }

    @Override
    protected StatusHolder callUndeploy(RepoPath targetRepoPath) {
        // Returned with no errors when the tag deletion succeeds.
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        try {
            DockerDeleteHelper deleteHelper = new DockerDeleteHelper(createDockerRepoContext(targetRepoPath.getRepoKey()));
            String[] tagName = getDockerTagName(targetRepoPath);
            // Argument order is namespace, image, tag, matching the array built in
            // getDockerTagName.
            deleteHelper.deleteRepositoryTag(tagName[0], tagName[1], tagName[2]);
        }catch (IOException e){
            // Catches failures from both path parsing and the helper, recording the localized
            // message and logging through this class's logger.
            statusHolder.error(e.getLocalizedMessage(), e, log);
        }
        return statusHolder;
    }

    @Override
    protected String getDeleteSuccessMessage(RepoPath targetRepoPath) {
        return "Successfully deleted docker tag.";
    }

    /**
     * Walks up three folder levels from the selected item. For "ns/img/1.0/file", the tag is
     * "1.0", the image is "img" and the namespace is "ns".
     */
    private String[] getDockerTagName(RepoPath targetRepoPath) throws IOException{
        // A selected file stands for its containing folder, so choosing any file inside a tag
        // folder targets that tag.
        RepoPath versionDir = targetRepoPath.isFolder() ? targetRepoPath : targetRepoPath.getParent();

        if(versionDir != null){
            RepoPath imageDir = versionDir.getParent();

            if(imageDir != null){
                RepoPath namespaceDir = imageDir.getParent();

                if(namespaceDir != null){
                    return new String[]{namespaceDir.getName(), imageDir.getName(), versionDir.getName() };
                }
            }
        }

        // Reached when any of the three getParent calls returns null, i.e. the path is too shallow
        // to name a tag.
        throw new IOException("Unable to extract tag name");
    }

    private DockerArtifactoryService createDockerRepoContext(String targetRepoKey) {
        RepoPath repoPath = RepoPathFactory.create(targetRepoKey);
        DockerPackageWorkContext packageContext = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(packageContext,targetRepoKey);
    }

}
