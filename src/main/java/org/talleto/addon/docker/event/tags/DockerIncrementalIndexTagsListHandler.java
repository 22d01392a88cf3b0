/*
 * Keeps the tags list of one repository image up to date from incremental index events. The base
 * handler gets the tags-list file path for the repo and image, and these overrides supply the
 * model type, its size and how each event changes it. For every add or remove event, the manifest
 * repo path is turned into a tag name, which is then added to or removed from the model's tag
 * collection.
 */
package org.talleto.addon.docker.event.tags;

import jakarta.annotation.Nonnull;

import javax.annotation.concurrent.NotThreadSafe;

import org.talleto.addon.docker.event.DockerIncrementalIndexBaseHandler;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTag;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;

@NotThreadSafe
public class DockerIncrementalIndexTagsListHandler extends DockerIncrementalIndexBaseHandler<TagsResponse> {

    public DockerIncrementalIndexTagsListHandler(String repoKey, String imageName) {
        super(DockerUtil.getTagsListFilePath(repoKey, imageName), "Tags List");
    }

    @Override
    public Class<TagsResponse> getModelClass() {
        return TagsResponse.class;
    }

    @Override
    public int getModelSize(@Nonnull TagsResponse model) {
        // The size is the tag count, so an image with no tags gives zero.
        return model.tags.size();
    }

    @Override
    public void handleRemoveEvent(DockerIndexEvent removeEvent, TagsResponse tagsResponse) {
        // The tag name comes from the manifest repo path and not from the event itself, so the
        // event must carry a manifest path.
        DockerTag dockerTag = DockerTag.fromRepoPath(removeEvent.getManifestRepoPath());
        tagsResponse.tags.remove(dockerTag.getTag());
    }

    @Override
    public void handleAddEvent(DockerIndexEvent addEvent, TagsResponse tagsResponse) {
        DockerTag dockerTag = DockerTag.fromRepoPath(addEvent.getManifestRepoPath());
        tagsResponse.tags.add(dockerTag.getTag());
    }
}
