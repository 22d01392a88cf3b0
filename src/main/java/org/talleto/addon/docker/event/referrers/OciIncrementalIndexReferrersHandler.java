/*
 * Maintains the referrers index of one image in one repository, stored at the image's referrers
 * index path as a map from subject digest to the referrer descriptors pointing at it. An add event
 * reads the manifest's referrer descriptor and files it under its subject digest. A remove event
 * drops every referrer whose tag equals the removed manifest's parent folder name, then drops
 * subjects left with no referrers. The index is read from and written back to the file as JSON
 * lines, one referrer item per line. Use it for sequential processing only.
 */
package org.talleto.addon.docker.event.referrers;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nonnull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.DockerServiceImpl;
import org.talleto.addon.docker.event.DockerIncrementalIndexBaseHandler;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsFile;
import org.jfrog.repomd.docker.model.ReferrersIndex;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.rest.handler.OciReferrersHandler;

@Slf4j
@NotThreadSafe // Supports only sequential processing
public class OciIncrementalIndexReferrersHandler extends DockerIncrementalIndexBaseHandler<ReferrersIndex> {
    /**
     * The mapper is used when parsing the JSON-lines file back into referrer items.
     */
    private final ObjectMapper objectMapper;
    private final InternalRepositoryService repoService;

    public OciIncrementalIndexReferrersHandler(InternalRepositoryService repo, String repoKey, String imageName) {
        // The index file path is built from the image name inside the given repository.
        super(RepoPathFactory.create(repoKey, DockerUtils.getReferrersIndexFilePath(imageName)), "Referrers");
        this.objectMapper = DockerUtils.getObjectMapper();
        this.repoService = repo;
    }

    @Override
    public Class<ReferrersIndex> getModelClass() {
        return ReferrersIndex.class;
    }

    @Override
    public int getModelSize(@Nonnull ReferrersIndex referrersIndex) {
        return referrersIndex.getReferrers().size();
    }

    @Override
    public void handleRemoveEvent(DockerIndexEvent removeEvent, ReferrersIndex referrersIndex) {
        // The tag is the name of the manifest's parent folder. For a manifest at a/b/manifest.json
        // the tag is b.
        String tag = removeEvent.getManifestRepoPath().getParent().getName(); // get the parent of the tag json file
        // peek removes matching referrers as a side effect. Keys are collected to a list first, so
        // the map is not changed while its entries are being streamed.
        List<String> subjectsToRemove = referrersIndex.getReferrers().entrySet().stream()
                // remove the referrer from the index
                .peek(entry -> entry.getValue().getReferrers().removeIf(referrer ->
                        tag.equals(referrer.getTag())))
                // find the subject that no longer have referrers
                .filter(entry -> entry.getValue().getReferrers().isEmpty())
                .map(Map.Entry::getKey).toList();
        // remove the subject that no longer have referrers from the index
        subjectsToRemove.forEach(referrersIndex.getReferrers().keySet()::remove);
    }

    @Override
    public void handleAddEvent(DockerIndexEvent addEvent, ReferrersIndex referrersIndex) {
        // Events without hints are logged and skipped, leaving the index unchanged.
        if (addEvent.getHints() == null) {
            log.error("Hints are missing in the add event - should not happen, skipping the event {}",addEvent);
            return;
        }
        RepoPath manifestPath = addEvent.getManifestRepoPath();
        // The referrer descriptor is read from the stored manifest through the repository service.
        // A null result skips the event.
        OciReferrersHandler.OciReferrersDescriptor manifestInfo = DockerServiceImpl.getOciReferrerDescriptorByPath(repoService, manifestPath);
        if (manifestInfo == null) {
            log.warn("Failed to get manifest info for '{}'", manifestPath);
            return;
        }
        // The subject digest is taken from the "digest" key of the manifest's subject. Manifests
        // without a subject are not indexed.
        String subject = manifestInfo.getSubject() != null ? (String) manifestInfo.getSubject().get("digest") : null;
        if (subject != null) {
            // A new subject gets an item with an empty HashSet before the descriptor is added to
            // it.
            referrersIndex.getReferrers().computeIfAbsent(subject, k -> new OciReferrersHandler.OciReferrerItem(subject, new HashSet<>())).getReferrers().add(manifestInfo);
        } else {
            log.debug("No subject in manifest '{}'", manifestPath);
        }
    }

    @Override
    public ReferrersIndex getCurrentResultsFromIndex(InternalRepositoryService repositoryService, RepoPath pathToFile) {
        VfsFile<?> file = DockerUtil.getVfsFile(repositoryService, pathToFile);
        // A missing index file gives null instead of an empty index.
        if (file == null) {
            log.debug("File not exists in '{}', skipping incremental {} calculation", pathToFile, getType());
            return null;
        }
        // Both the stream and the reader are closed on exit. Any IOException or RuntimeException
        // is logged and returns null, so an unreadable file is treated like a missing one.
        try (InputStream referrersInputStream = file.getStream();
                BufferedReader reader = OciReferrersHandler.getBufferedReader(referrersInputStream)) {
            return OciReferrersHandler.getAllOciReferrerItems(objectMapper, reader, OciReferrersHandler.OciReferrerItem.class);
        } catch (IOException | RuntimeException e) {
            log.error("Failed to read referrers index file '{}'", pathToFile, e);
            return null;
        }
    }

    @Override
    public void writeResultsToFile(InternalRepositoryService repositoryService, RepoPath pathToFile, ReferrersIndex currentResults) {
        // Streams the referrer items to the file in JSONL format
        Stream<OciReferrersHandler.OciReferrerItem> referrers = currentResults.getReferrers().values().stream();
        // Only the map's values are written. The byte count is logged only when it is positive.
        long bytesWritten = DockerServiceImpl.writeStreamToFileInJsonLFormat(repositoryService, pathToFile, referrers);
        if (bytesWritten > 0) {
            log.debug("Referrers index file - wrote {} bytes to {}", bytesWritten, pathToFile);
        }
    }
}
