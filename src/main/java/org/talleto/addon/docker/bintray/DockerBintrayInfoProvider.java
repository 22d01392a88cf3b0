/*
 * Collects what a Docker V1 tag push needs from a repository. That covers the index images file
 * info, the tag id from the tag file's docker.tag.content property, json and layer file info for
 * each image in the tag's ancestry, and a user agent built from the tag file's JSON. get validates
 * the tag, then calls fillImagesInfo and fillTagInfo on the same info object. Read failures inside
 * those two are logged, not thrown, so the returned info can be partly filled.
 */
package org.talleto.addon.docker.bintray;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.bintray.docker.BintrayDockerPushRequest;
import org.talleto.api.bintray.docker.DockerBintrayImageInfo;
import org.talleto.api.bintray.docker.DockerV1BintrayInfo;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPathFactory;
import org.talleto.resource.ResourceStreamHandle;
import com.fasterxml.jackson.databind.JsonNode;
import org.codehaus.jackson.type.TypeReference;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DockerBintrayInfoProvider {
    private static final Logger log = LoggerFactory.getLogger(DockerBintrayInfoProvider.class);

    @Autowired
    private RepositoryService repoService;

    @Autowired
    private PropertiesService propertiesService;

    public DockerV1BintrayInfo get(String repoKey, BintrayDockerPushRequest request) {
        String dockerRepo = request.dockerRepository;
        String dockerTag = request.dockerTagName;
        String tagJsonPath = DockerUtils.tagJsonPath(dockerRepo, dockerTag);
        // A missing tag file fails fast with IllegalArgumentException before any other lookup.
        if (!repoService.exists(RepoPathFactory.create(repoKey, tagJsonPath))) {
            throw new IllegalArgumentException("Could not find Docker tag '" + dockerTag + "' of '" + dockerRepo + "'");
        }
        DockerV1BintrayInfo info = new DockerV1BintrayInfo();
        info.indexImages = repoService.getFileInfo(RepoPathFactory.create(repoKey, DockerUtils.repoIndexImagesPath(dockerRepo)));
        Properties properties = propertiesService.getProperties(RepoPathFactory.create(repoKey, tagJsonPath));
        // Empty properties and a blank tag id both throw the same message. The tag id is what
        // locates the ancestry file below.
        if (properties.isEmpty()) {
            throw new IllegalArgumentException("Unable to find tag properties");
        }
        String tagId = properties.getFirst("docker.tag.content");
        if (StringUtils.isBlank(tagId)) {
            throw new IllegalArgumentException("Unable to find tag properties");
        }
        fillImagesInfo(repoKey, info, tagId);
        fillTagInfo(repoKey, info, tagId, tagJsonPath);
        return info;
    }

    private void fillImagesInfo(String repoKey, DockerV1BintrayInfo info, String tagId) {
        // The ancestry file is parsed as a JSON array of strings, and each entry yields the
        // repository paths of that image's json and layer files.
        String ancestryPath = DockerUtils.imageAncestryPath(tagId);
        ResourceStreamHandle handle = null;
        try {
            handle = repoService.getResourceStreamHandle(RepoPathFactory.create(repoKey, ancestryPath));
            @SuppressWarnings("unchecked")
            List<String> images = JacksonReader.streamAsValueTypeReference(handle.getInputStream(),
                    new TypeReference<List<String>>() {
                    });
            // Reversed so images are visited from the last ancestry entry to the first, and put
            // into info.images in that order.
            Collections.reverse(images);
            for (String image : images) {
                FileInfo json = repoService.getFileInfo(RepoPathFactory.create(repoKey, DockerUtils.imageJsonPath(image)));
                FileInfo layer = repoService.getFileInfo(RepoPathFactory.create(repoKey, DockerUtils.imageBinaryPath(image)));
                info.images.put(image, new DockerBintrayImageInfo(json, layer));
            }
        } catch (IOException e) {
            // A read or parse failure leaves info.images with whatever entries were added before
            // it; the handle is still closed in finally.
            log.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(handle);
        }
    }

    private void fillTagInfo(String repoKey, DockerV1BintrayInfo info, String tagId, String tagJsonPath) {
        // Set before the read so the tag id is kept even if the tag file cannot be parsed.
        info.tagId = tagId;
        ResourceStreamHandle handle = null;
        try {
            handle = repoService.getResourceStreamHandle(RepoPathFactory.create(repoKey, tagJsonPath));
            JsonNode jsonNode = JacksonReader.streamAsTree(handle.getInputStream());
            // If reading fails, userAgent is left as it was and the push goes on without it being
            // set here.
            info.userAgent = buildUserAgent(jsonNode);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(handle);
        }
    }

    private String buildUserAgent(JsonNode jsonNode) {
        // findValuesAsText searches the whole tree, and only the first match of each field is
        // used. With docker_version 1.9.1, os linux and arch amd64 the result is docker/1.9.1
        // os/linux arch/amd64. If docker_version is absent the string starts with a space, and
        // with no field found it is empty.
        StringBuilder userAgent = new StringBuilder();
        List<String> dockerVal = jsonNode.findValuesAsText("docker_version");
        if (dockerVal != null && !dockerVal.isEmpty()) {
            userAgent.append("docker/").append(dockerVal.get(0));
        }
        List<String> goVal = jsonNode.findValuesAsText("docker_go_version");
        if (goVal != null && !goVal.isEmpty()) {
            userAgent.append(" go/").append(goVal.get(0));
        }
        List<String> kernelVal = jsonNode.findValuesAsText("kernel");
        if (kernelVal != null && !kernelVal.isEmpty()) {
            userAgent.append(" kernel/").append(kernelVal.get(0));
        }
        List<String> osVal = jsonNode.findValuesAsText("os");
        if (osVal != null && !osVal.isEmpty()) {
            userAgent.append(" os/").append(osVal.get(0));
        }
        List<String> archVal = jsonNode.findValuesAsText("arch");
        if (archVal != null && !archVal.isEmpty()) {
            userAgent.append(" arch/").append(archVal.get(0));
        }
        return userAgent.toString();
    }
}
