// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.util.DockerUtils;

/**
 * Artifacts by sha256 (bare hex): several files may share content, so each checksum maps to the
 * set of artifacts known to have it, one per repository path.
 */
public class ArtifactCache {
    private final Cache<String, Set<Artifact>> cacheBySha256;

    public ArtifactCache(long maximumSize) {
        this.cacheBySha256 = CacheBuilder.newBuilder()
                .maximumSize(maximumSize)
                .recordStats()
                .build();
    }

    public Cache<String, Set<Artifact>> getCacheBySha256() {
        return cacheBySha256;
    }

    /**
     * Adds the artifact, replacing an earlier entry for the same repository path.
     */
    public void put(Artifact artifact) {
        String sha256 = DockerUtils.getSha256Value(artifact.getSha256());
        if (sha256 == null) {
            return;
        }
        cacheBySha256.asMap().compute(sha256, (k, artifacts) -> {
            Set<Artifact> updated = artifacts != null ? artifacts : ConcurrentHashMap.newKeySet();
            updated.removeIf(a -> a.toRepoPath().equals(artifact.toRepoPath()));
            updated.add(artifact);
            return updated;
        });
    }

    /**
     * A snapshot of the artifacts with this sha256; empty when none.
     */
    public Set<Artifact> getBySha256(String sha256) {
        Set<Artifact> artifacts = sha256 == null ? null : cacheBySha256.getIfPresent(DockerUtils.getSha256Value(sha256));
        return artifacts == null ? Set.of() : artifacts.stream().collect(Collectors.toSet());
    }

    /**
     * Forgets the artifact at this repository path.
     */
    public void invalidate(Artifact artifact) {
        String sha256 = DockerUtils.getSha256Value(artifact.getSha256());
        if (sha256 == null) {
            return;
        }
        cacheBySha256.asMap().computeIfPresent(sha256, (k, artifacts) -> {
            artifacts.removeIf(a -> a.toRepoPath().equals(artifact.toRepoPath()));
            return artifacts.isEmpty() ? null : artifacts;
        });
    }

    /**
     * Hands the sha256 cache to a statistics printer.
     */
    public void printSha256CacheStats(Consumer<Cache<String, Set<Artifact>>> printer) {
        printer.accept(cacheBySha256);
    }
}
