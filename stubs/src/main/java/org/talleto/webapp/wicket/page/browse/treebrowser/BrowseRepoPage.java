// Stand-in for the host's API: only the members the addon calls.
package org.talleto.webapp.wicket.page.browse.treebrowser;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.model.FolderActionableItem;

/**
 * The repository browser page.
 */
public class BrowseRepoPage extends WebPage {
    /**
     * The URL of this page with the item selected ("?pathId=repoKey:path"), or null outside a Wicket request.
     */
    public static String getWicketDependableRepoPathUrl(FolderActionableItem item) {
        RequestCycle cycle = RequestCycle.get();
        if (cycle == null) {
            return null;
        }
        RepoPath repoPath = item.getFolderInfo().getRepoPath();
        PageParameters parameters = new PageParameters().add("pathId", repoPath.getRepoKey() + ":" + repoPath.getPath());
        return cycle.urlFor(BrowseRepoPage.class, parameters).toString();
    }
}
