/*
 * Renders one row of the ancestry tree. The row has an external link to the image's folder in the
 * repository browser, labelled with an indented, shortened id, and a label holding the cumulative
 * virtual size formatted by DockerUnits. getItemLink builds folder info at
 * DockerUtils.imagePath(imageId) and asks BrowseRepoPage for its URL, using an empty string when
 * none comes back.
 */
package org.talleto.addon.docker.web;

import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.docker.util.DockerUnits;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.SearchService;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.MutableFolderInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.webapp.actionable.model.FolderActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.BrowseRepoPage;
import org.jfrog.repomd.docker.util.DockerUtils;

/**
 * Creates an image id component with leading spaces (for a unique tree look)
 */
public class DockerImageLink extends Panel {

    @SpringBean
    private RepositoryService repoService;

    @SpringBean
    private SearchService searchService;

    public DockerImageLink(String id, String repoKey, String imageId, int spaces, long virtualSize) {
        super(id);

        // substring(0, 12) needs an id of at least 12 characters or it throws
        // StringIndexOutOfBoundsException. With spaces = 2 the label is "|____" followed by the
        // first 12 characters.
        String label = "|" + Strings.repeat("__", spaces) + imageId.substring(0, 12);
        add(new ExternalLink("imageLink", getItemLink(repoKey, imageId), label));
        add(new Label("virtualSize", "Virtual Size: " + DockerUnits.humanReadableByteCount(virtualSize, true)));
    }

    private String getItemLink(String repoKey, String imageId) {
        MutableFolderInfo folderInfo = InfoFactoryHolder.get().createFolderInfo(RepoPathFactory.create(repoKey, DockerUtils.imagePath(imageId)));
        String pathUrl = BrowseRepoPage.getWicketDependableRepoPathUrl(new FolderActionableItem(folderInfo, false));
        // A blank URL is normalized to "" so the link never gets a whitespace-only target.
        if (StringUtils.isBlank(pathUrl)) {
            pathUrl = "";
        }
        return pathUrl;
    }
}
