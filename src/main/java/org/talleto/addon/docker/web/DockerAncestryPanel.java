/*
 * Builds a Wicket panel that reads a JSON list of Docker image ids from the file's resource stream
 * and shows one link row per image, each with a running virtual size. The constructor calls
 * getImages to parse the list, then walks it from last entry to first. For each id, getVirtualSize
 * asks findImageRepoPath for an item in the same repository whose "docker.imageId" property
 * matches, reads that item's "docker.size" property, and adds it to the running total. If the list
 * cannot be read or is empty, a single label takes the "dockerTree" id instead of the repeater.
 */
package org.talleto.addon.docker.web;

import java.io.IOException;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.resource.ResourceStreamHandle;
import org.codehaus.jackson.type.TypeReference;

/**
 * The docker ancestry tree metadata panel
 */
public class DockerAncestryPanel extends Panel {

    @SpringBean
    private RepositoryService repoService;

    @SpringBean
    private SearchService searchService;

    public DockerAncestryPanel(String id, FileInfo fileInfo) {
        super(id);

        List<String> images = getImages(fileInfo);
        // A null list means the stream could not be read. Both that case and an empty list bind
        // the label to the "dockerTree" id, so the markup still finds a component.
        if (images == null || images.isEmpty()) {
            add(new Label("dockerTree", "Unable to parse ancestry images."));
            return;
        }

        RepeatingView dockerTree = new RepeatingView("dockerTree");
        add(dockerTree);

        int size = images.size();
        long virtualSize = 0L;
        // Walking backwards gives the last entry an indent of 1 and the first an indent equal to
        // size. With three images, index 2 gets 1 and index 0 gets 3. Because virtualSize only
        // grows, each row shows its own size plus the sizes of every row emitted before it.
        for (int i = size - 1; i >= 0; i--) {
            String image = images.get(i);
            String repoKey = fileInfo.getRepoKey();
            virtualSize += getVirtualSize(repoKey, image);

            dockerTree.add(new DockerImageLink(dockerTree.newChildId(), repoKey, image, size - i, virtualSize));
        }
    }

    private List<String> getImages(FileInfo fileInfo) {
        List<String> images = null;
        // Try-with-resources closes the handle. On an IOException the stack trace is printed and
        // images stays null.
        try (ResourceStreamHandle handle = repoService.getResourceStreamHandle(fileInfo.getRepoPath())) {
            images = JacksonReader.streamAsValueTypeReference(handle.getInputStream(), new TypeReference<List<String>>(){});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return images;
    }

    private long getVirtualSize(String repoKey, String imageId) {
        //First, get the repoPath of the image itself
        RepoPath repoPath = findImageRepoPath(repoKey, imageId);

        //Then get its size property
        Properties properties = repoPath != null ? repoService.getProperties(repoPath) : null;
        String imageSize = properties != null ? properties.getFirst("docker.size") : null;

        // An image that no item carries as "docker.imageId", or one without "docker.size", adds nothing.
        return imageSize != null ? Long.parseLong(imageSize) : 0L;
    }

    private RepoPath findImageRepoPath(String repoKey, String imageId) {
        PropertySearchControls controls = new PropertySearchControls();
        // Result limiting is turned off, but only the first hit is used below.
        controls.setLimitSearchResults(false);
        controls.addRepoToSearch(repoKey);
        controls.put("docker.imageId", imageId, false);

        ItemSearchResults<PropertySearchResult> results = searchService.searchProperty(controls);
        List<PropertySearchResult> resultList = results.getResults();
        if (resultList != null && resultList.size() > 0) {
            // If several items carry the same image id, whichever the search returns first decides
            // the path.
            PropertySearchResult result = resultList.get(0);
            return result.getItemInfo().getRepoPath();
        }
        // A null return makes getVirtualSize count the image with no size.
        return null;
    }
}
