/*
 * Builds a panel that shows Docker image metadata parsed from the file's JSON content into
 * DockerImageMetadata. The constructor adds an "emptyLabel" component first. When parsing fails it
 * swaps that component for an error message and hides both borders. Otherwise it fills an "Info"
 * border with id, parent, creation, size and platform fields, and a "Config" border with the
 * runtime settings. Links to the image and its parent come from getItemLink, which maps an id to a
 * repository browser URL, or to an empty string for a blank id.
 */
package org.talleto.addon.docker.web;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.docker.model.DockerImageMetadata;
import org.talleto.addon.docker.util.DockerUnits;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.FileInfo;
import org.talleto.fs.MutableFolderInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.webapp.actionable.model.FolderActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.BrowseRepoPage;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The docker general info metadata panel
 */
public class DockerInfoPanel extends Panel {
    private static final Logger log = LoggerFactory.getLogger(DockerInfoPanel.class);

    @SpringBean
    private InternalRepositoryService repositoryService;

    public DockerInfoPanel(String id, FileInfo fileInfo) {
        super(id);

        // On success this stays a plain container, so the "emptyLabel" markup id is always bound.
        WebMarkupContainer emptyLabel = new WebMarkupContainer("emptyLabel");
        add(emptyLabel);

        DockerImageMetadata metadata = extractMetadata(fileInfo);
        if (metadata == null) {
            // replaceWith needs the component to already have a parent, which is why the container
            // was added first.
            emptyLabel.replaceWith(new Label("emptyLabel", "Unable to extract Docker metadata."));
            // The markup still expects both borders. Hidden empty containers stand in for them so
            // rendering does not fail when metadata could not be read.
            add(new WebMarkupContainer("generalBorder").setVisible(false));
            add(new WebMarkupContainer("configBorder").setVisible(false));
            return;
        }

        addInfoBorder(metadata, fileInfo);
        addConfigBorder(metadata);
    }

    private DockerImageMetadata extractMetadata(FileInfo fileInfo) {
        // The handle is declared outside the try so the finally block can close it. closeQuietly
        // accepts null, which covers the case where getResourceStreamHandle throws before
        // assignment. Only IOException is caught; any other exception propagates to the
        // constructor.
        ResourceStreamHandle handle = null;
        try {
            handle = repositoryService.getResourceStreamHandle(fileInfo.getRepoPath());
            return JacksonReader.streamAsClass(handle.getInputStream(), DockerImageMetadata.class);
        } catch (IOException e) {
            log.error("Unable to extract Docker metadata for '" + fileInfo + "'", e);
            // Returning null sends the constructor into its error branch.
            return null;
        } finally {
            IOUtils.closeQuietly(handle);
        }
    }

    private void addInfoBorder(DockerImageMetadata metadata, FileInfo fileInfo) {
        WebMarkupContainer generalBorder = new WebMarkupContainer("generalBorder");
        generalBorder.add(new TitledBorderBehavior("fieldset-border", "Info"));
        add(generalBorder);

        /** Image Id **/
        generalBorder.add(new LabeledValue("imageId", "Image Id: "));
        // The id is both the link text and the source of the target. A blank id yields an empty
        // href from getItemLink.
        generalBorder.add(new ExternalLink("imageIdLink", getItemLink(fileInfo.getRepoKey(), metadata.id), metadata.id));

        /** Parent Id **/
        generalBorder.add(new LabeledValue("parentId", "Parent Id: "));
        // A blank parent id, as on an image with no parent, makes the link target empty.
        generalBorder.add(new ExternalLink("parentIdLink", getItemLink(fileInfo.getRepoKey(), metadata.parent), metadata.parent));

        /** created, size, container, dockerVersion, architecture, os **/
        generalBorder.add(new Label("created", metadata.created));
        // Shows the raw byte count followed by the DockerUnits form in parentheses, with true
        // passed as its second argument.
        String size = metadata.size + " bytes (" + DockerUnits.humanReadableByteCount(metadata.size, true) + ")";
        generalBorder.add(new Label("size", size));
        generalBorder.add(new Label("container", metadata.container));
        generalBorder.add(new Label("dockerVersion", metadata.dockerVersion));
        generalBorder.add(new Label("architecture", metadata.architecture));
        generalBorder.add(new Label("os", metadata.os));

        /** Author **/
        generalBorder.add(new Label("author", metadata.author));
    }

    private void addConfigBorder(DockerImageMetadata metadata) {
        WebMarkupContainer configBorder = new WebMarkupContainer("configBorder");
        // When config is missing, a default Config is stored in the parsed metadata so every
        // metadata.config access below can dereference it. The border is then hidden so those
        // defaults are not shown.
        if (metadata.config == null) {
            metadata.config = new DockerImageMetadata.Config();
            configBorder.setVisible(false);
        }
        configBorder.add(new TitledBorderBehavior("fieldset-border", "Config"));
        add(configBorder);

        configBorder.add(new Label("hostname", metadata.config.hostname));
        configBorder.add(new Label("domainname", metadata.config.domainname));
        configBorder.add(new Label("user", metadata.config.user));
        // String.valueOf turns a null reference into the text "null". Plain string fields, by
        // contrast, are handed to Label unchanged.
        configBorder.add(new Label("memory", String.valueOf(metadata.config.memory)));
        configBorder.add(new Label("memorySwap", String.valueOf(metadata.config.memorySwap)));
        configBorder.add(new Label("cpuShares", String.valueOf(metadata.config.cpuShares)));
        configBorder.add(new Label("cpuSet", metadata.config.cpuSet));
        configBorder.add(new Label("attachStdin", String.valueOf(metadata.config.attachStdin)));
        configBorder.add(new Label("attachStdout", String.valueOf(metadata.config.attachStdout)));
        configBorder.add(new Label("attachStderr", String.valueOf(metadata.config.attachStderr)));
        configBorder.add(new Label("portSpecs", String.valueOf(metadata.config.portSpecs)));
        configBorder.add(new Label("exposedPorts", String.valueOf(metadata.config.exposedPorts)));
        configBorder.add(new Label("tty", String.valueOf(metadata.config.tty)));
        configBorder.add(new Label("openStdin", String.valueOf(metadata.config.openStdin)));
        configBorder.add(new Label("stdinOnce", String.valueOf(metadata.config.stdinOnce)));
        configBorder.add(new Label("env", String.valueOf(metadata.config.env)));
        configBorder.add(new Label("cmd", String.valueOf(metadata.config.cmd)));
        configBorder.add(new Label("image", metadata.config.image));
        configBorder.add(new Label("volumes", String.valueOf(metadata.config.volumes)));
        configBorder.add(new Label("workingDir", metadata.config.workingDir));
        configBorder.add(new Label("entrypoint", String.valueOf(metadata.config.entrypoint)));
        configBorder.add(new Label("networkDisabled", String.valueOf(metadata.config.networkDisabled)));
        configBorder.add(new Label("onBuild", String.valueOf(metadata.config.onBuild)));
    }

    private String getItemLink(String repoKey, String imageId) {
        // This check runs before any path is built, so a missing id never reaches
        // DockerUtils.imagePath and the link simply has no target.
        if (StringUtils.isBlank(imageId)) {
            return "";
        }
        MutableFolderInfo folderInfo = InfoFactoryHolder.get().createFolderInfo(RepoPathFactory.create(repoKey, DockerUtils.imagePath(imageId)));
        String pathUrl = BrowseRepoPage.getWicketDependableRepoPathUrl(new FolderActionableItem(folderInfo, false));
        if (StringUtils.isBlank(pathUrl)) {
            pathUrl = "";
        }
        return pathUrl;
    }
}
