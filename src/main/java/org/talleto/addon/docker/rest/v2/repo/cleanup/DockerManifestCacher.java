/*
 * Caches, for one repository and image, the child digests of each manifest list, so a cleanup pass
 * need not reread every list file. Callers construct it, call init() to load the JSON-lines file
 * at .jfrog/<image>/manifests.json into an in-memory map, and then look up children through
 * getManifestsChildren. A lookup is served from the map when the digest is present; otherwise the
 * list file is read and the result is stored in the map. finalizeCache prunes the map and rewrites
 * the file only when enough lookups have missed. Each lookup increments a Micrometer counter
 * tagged with its outcome and also the local hit or miss count.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.Getter;

import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for caching and accessing manifest lists children from a cache file under the $docker_repo/.jfrog folder.
 * Example:
 * Given $docker_repo = abc and image_name = jfrog
 * The tree under $docker_repo/.jfrog is:
 * |_repo:abc
 *   |_ path:
 *       |_ .jfrog/
 *           |_ jfrog/
 *               |_ manifests.json
 * The manifests.json file holds one JSON line per manifest list, mapping its SHA256 to its children SHA256 list.
 */
public class DockerManifestCacher {
    private static final Logger log = LoggerFactory.getLogger(DockerManifestCacher.class);
    /**
     * These are the tag values of the usage counter. Every value other than HIT raises
     * missCounter, including SKIPPED and the read-error value.
     */
    public static final String HIT = "HIT";
    public static final String MISS = "MISS";
    public static final String SKIPPED = "SKIPPED";
    public static final String READ_ERROR = "ERROR_OR_MISSING";

    /**
     * Lets Jackson read each JSON line back as one digest-to-children entry, the same shape that
     * writeMapAsJsonLines writes.
     */
    public static final TypeReference<Map.Entry<String, List<String>>> CACHE_ENTRY_TYPE =
            new TypeReference<>() {
            };
    private final InternalRepositoryService repositoryService;
    private final MeterRegistry meterRegistry;
    private final String repoKey;
    private final String imagePath;
    /**
     * Counts MISS, SKIPPED and read-error outcomes. finalizeCache compares it with the configured
     * threshold.
     */
    @Getter
    private int missCounter;
    private int hitCounter;
    /**
     * Starts empty and is replaced by the map that init loads. Each miss adds an entry, including
     * an empty list for lists that were skipped or could not be read.
     */
    private Map<String, List<String>> manifestToChildren;
    // Manifest lists that could not be read in this pass; they are not written to the cache file.
    private final Set<String> unreadableManifestLists = new HashSet<>();

    /**
     * Does no I/O. Without a later init() call, the stored file is never used and every first
     * lookup is a miss.
     */
    public DockerManifestCacher(String repoKey, String image, InternalRepositoryService repositoryService, MeterRegistry meterRegistry) {
        this.missCounter = 0;
        this.hitCounter = 0;
        this.repositoryService = repositoryService;
        this.meterRegistry = meterRegistry;
        this.manifestToChildren = new HashMap<>();
        this.repoKey = repoKey;
        this.imagePath = image;
    }

    /**
     * Load the cacher content from the cache file.
     * the file path is [repoKey]/.jfrog/[imagePath]/manifests.json
     */
    public void init() {
        String cacheFilePath = getCacheFilePath(imagePath);
        RepoPath cacheRepoPath = RepoPathFactory.create(repoKey, cacheFilePath);
        log.debug("Initializing DockerManifestCacher for repo:path: {}", cacheRepoPath);
        // With no cache file, the map stays empty, so this pass reads every manifest list from its
        // own file.
        if (!repositoryService.exists(cacheRepoPath)) {
            return;
        }
        DockerPackageWorkContext context = new DockerPackageWorkContext(cacheRepoPath);
        DockerArtifactoryService repo = new DockerArtifactoryService(context, repoKey);
        manifestToChildren = loadCacheFile(repo, cacheFilePath);
        log.debug("Got stored manifests lists cache file. repo: {}, path: {}, size: {}", repoKey, cacheRepoPath, manifestToChildren.size());
    }

    /*
     * Load the cacher content from its file
     */
    Map<String, List<String>> loadCacheFile(DockerArtifactoryService repo, String filePath) {
        log.debug("Reading manifests lists cache file. repo: {}, path: {}", repo.getId(), filePath);

        // A read or parse failure yields an empty mutable map rather than an exception, which turns the
        // whole pass into misses; duplicate keys in the file make toMap throw, which lands in the
        // same catch.
        return repo.artifactStream(filePath)
                .map(inputStream -> {
                    // The stream is closed on both the success path and the failure path.
                    try (inputStream) {
                        // The stream is lazy, so lines are parsed during collect. A bad line
                        // partway through the file therefore fails inside this try and discards
                        // the entries already read.
                        return readStreamFromJsonLines(inputStream, DockerUtils.getObjectMapper(), CACHE_ENTRY_TYPE)
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    } catch (RuntimeException | IOException e) {
                        ExceptionLogUtils.debugOrWarn(log, "Couldn't read the cache file stream", e);
                        return new HashMap<String, List<String>>();
                    }
                })
                .orElseGet(() -> {
                    log.debug("The requested manifest list doesn't exist in repo: '{}'", repo.getId());
                    return new HashMap<>();
                });
    }

    /**
     *
     * @return the children manifests SHA256 list from the manifestToChildren Map
     */
    public List<String> getManifestsChildren(String sha2, String manifestPath) {
        List<String> children = manifestToChildren.get(sha2);
        // Hit
        if (children != null) {
            // Only for debug message
            log.trace("HIT: Getting children from cache for sha2: {}, manifestPath: {}", sha2, manifestPath);
            updateHitMissMetric(HIT);
            return children;
        }
        // The result is stored even when it is empty, so later lookups of the same digest in this
        // pass do not reread the file.
        List<String> manifests = getManifestListChildrenFromFile(sha2, manifestPath);
        manifestToChildren.put(sha2, manifests);
        return manifests;
    }


    /*
      Get the manifests child SHA256 list from the manifest list file
     */
    @Nonnull
    private List<String> getManifestListChildrenFromFile(String sha2, String manifestPath) {
        // The file is located by manifestPath alone. sha2 serves only as the map key and for the
        // unreadable set, and is not checked against the file.
        RepoPath cacheRepoPath = RepoPathFactory.create(repoKey, manifestPath);
        DockerPackageWorkContext context = new DockerPackageWorkContext(cacheRepoPath);
        DockerArtifactoryService repo = new DockerArtifactoryService(context, repoKey);

        ManifestListJson manifestListJson = DockerUtil.getManifestListJson(repo, cacheRepoPath.getPath());
        if (manifestListJson == null) {
            // The digest is remembered so that finalizeCache leaves it out of the saved file, and
            // a later pass tries to read it again.
            unreadableManifestLists.add(sha2);
            updateHitMissMetric(READ_ERROR);
            log.warn("Couldn't read the manifest list from repo: {}, path: {}", repo, manifestPath);
            return Collections.emptyList();
        }

        // A list rejected by this check is treated as having no children. Unlike an unreadable
        // list, its empty entry can be written to the file and served as a hit in later passes.
        if (!DockerUtils.isManifestListContainsOnlyManifestsBlobs(manifestListJson)) {
            updateHitMissMetric(SKIPPED);
            return Collections.emptyList();
        }

        // Return the manifest list children list
        List<String> manifests = manifestListJson.getManifests()
                .stream()
                .map(ManifestListJson.ManifestJson::getDigest)
                .toList();

        // Only for debug message
        log.trace("MISS: Getting children from cache for sha2: {}, manifestPath: {}", sha2, manifestPath);
        updateHitMissMetric(MISS);
        return manifests;
    }

    /**
     * prepares and stores the cacher
     */
    public void finalizeCache(List<String> manifestListsSha2) {
        // Below the threshold, nothing is written and the entries added in this pass are lost. For
        // example, with a threshold of 5, four misses leave the file as it was, while five cause a
        // rewrite.
        if (getMissCounter() >= ConstantValues.dockerManifestsCacherMissBeforeUpdateCount.getInt()) {
            // Remove manifest lists that weren't in the given list
            Set<String> keysToKeep = new HashSet<>(manifestListsSha2);
            // Example: manifestListsSha2 {a,b,c}, unreadable {c} and a map holding {a,b,c,d} give
            // {a,b} in the written file. Entries for lists no longer present are dropped.
            keysToKeep.removeAll(unreadableManifestLists);
            manifestToChildren.keySet().removeIf(sha256 -> !keysToKeep.contains(sha256));

            String cacheFilePath = getCacheFilePath(imagePath);
            RepoPath cacheRepoPath = RepoPathFactory.create(repoKey, cacheFilePath);
            try {
                // The whole file is built in memory and then handed to saveFileInternal as a
                // single input stream.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();// Use ByteArrayOutputStream to capture the JSON
                writeMapAsJsonLines(manifestToChildren.entrySet(), DockerUtils.getObjectMapper(), outputStream);
                InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                repositoryService.saveFileInternal(cacheRepoPath, inputStream);
            } catch (Exception e) {
                String errorMsg = "Failed to write manifests cache file: " + cacheRepoPath + " with error";
                ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            }
        }
        log.debug("Finalizing DockerManifestCacher for repo: {}, path: {}, hits: {}, miss: {}", repoKey, imagePath, hitCounter, missCounter);
    }

    private String getCacheFilePath(String imagePath) {
        // For example, image "jfrog" gives ".jfrog/jfrog/manifests.json".
        return String.join("/", ".jfrog", imagePath, "manifests.json");
    }

    private void updateHitMissMetric(String action) {
        // Micrometer's register returns the already registered counter for the same name and tags,
        // so repeated calls increment one counter per action.
        Counter.builder("docker.manifests.cacher.usage")
                .description("docker manifests cacher usage")
                .tags("action", action)
                .register(meterRegistry)
                .increment();
        if (action.equals(HIT)) {
            hitCounter++;
        } else {
            missCounter++;
        }
    }

    public static void writeMapAsJsonLines(Set<Map.Entry<String, List<String>>> items, ObjectMapper mapper, OutputStream outputStream) throws IOException {
        // Each entry is written as its own JSON value with a newline between values, which is the
        // line format that readStreamFromJsonLines reads back.
        try (SequenceWriter writer = mapper.writer().withRootValueSeparator("\n").writeValues(outputStream)) {
            for (Map.Entry<String, List<String>> item : items) {
                writer.write(item);
            }
        }
    }

    /**
     * Returns a lazy stream over the reader's iterator. The input is consumed only as the stream
     * is consumed, parse errors arise then as unchecked exceptions, and the caller must close the
     * input.
     */
    public static <T> Stream<T> readStreamFromJsonLines(final InputStream input, final ObjectMapper mapper, TypeReference<T> typeReference) throws IOException {
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(mapper.readerFor(typeReference).readValues(input), Spliterator.IMMUTABLE | Spliterator.NONNULL), false);
    }

}
