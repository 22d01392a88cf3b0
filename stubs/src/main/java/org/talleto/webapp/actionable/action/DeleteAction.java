// Stand-in for the host's API: only the members the addon calls.
package org.talleto.webapp.actionable.action;

import org.talleto.common.StatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.event.RepoAwareItemEvent;

/**
 * The browse tree's delete action: the host asks for confirmation, undeploys the selected path and shows the success
 * message.
 */
public abstract class DeleteAction {
    protected abstract String getDeleteConfirmMessage(RepoAwareItemEvent event);

    public abstract String getDisplayName(ActionableItem actionableItem);

    public abstract String getCssClass();

    protected abstract StatusHolder callUndeploy(RepoPath targetRepoPath);

    protected abstract String getDeleteSuccessMessage(RepoPath targetRepoPath);
}
