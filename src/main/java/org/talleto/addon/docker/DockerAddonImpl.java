/*
 * Acts as the Docker addon and as the repo factory that builds Docker remote repositories.
 * Cleanup, promotion, the blobs path cache and the manifest-folder check are passed on to
 * DockerService. getDockerV2Model reads a stored manifest's bytes together with its properties
 * (digest, Docker repo name, tag, media type) and turns them into an info model, parsing it as a
 * list or as a single image depending on the manifest type. searchAndCleanupTempFolders finds
 * "_uploads" folders with an AQL query and runs a non-async cleanup on each one.
 */
package org.talleto.addon.docker;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.rest.DockerTokenCacheKey;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.ResearchService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.common.ConstantValues;
import org.talleto.common.addon.Addon;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.HttpRepoFactory;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.spring.StorageContextHelper;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.jfrog.repomd.docker.manifest.ManifestDeserializer;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.manifest.ManifestListSchema2Deserializer;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.springframework.beans.factory.annotation.Autowired;

public class DockerAddonImpl implements DockerAddon, Addon, HttpRepoFactory {
    private final InternalRepositoryService repoService;
    private final AddonsManager addonsManager;
    private final ResearchService researchService;
    private final PropertiesService propertiesService;
    private final DockerService dockerService;
    private final AqlService aqlService;
    private final OnlineMonitorService onlineMonitorService;
    private final CentralConfigService configService;
    private final IRequestRateLimiterService rateLimiterService;

    @Autowired
    public DockerAddonImpl(InternalRepositoryService repoService, AddonsManager addonsManager,
            ResearchService researchService, PropertiesService propertiesService, DockerService dockerService,
            AqlService aqlService, OnlineMonitorService onlineMonitorService, CentralConfigService configService,
            IRequestRateLimiterService rateLimiterService) {
        this.repoService = repoService;
        this.addonsManager = addonsManager;
        this.researchService = researchService;
        this.propertiesService = propertiesService;
        this.dockerService = dockerService;
        this.aqlService = aqlService;
        this.onlineMonitorService = onlineMonitorService;
        this.configService = configService;
        this.rateLimiterService = rateLimiterService;
    }

    /**
     * The async flag only chooses which DockerService method cleans uploadsPath in repoKey:
     * cleanupAsync or cleanup.
     */
    @Override
    public void cleanup(String repoKey, String uploadsPath, boolean async) {
        if (async) {
            dockerService.cleanupAsync(repoKey, uploadsPath);
        } else {
            dockerService.cleanup(repoKey, uploadsPath);
        }
    }

    /**
     * Each folder found is cleaned in turn with async false, so DockerService.cleanup is used
     * rather than cleanupAsync. An empty query result does nothing.
     */
    public void searchAndCleanupTempFolders(String repoKey) {
        Set<RepoPath> tempFolders = findArtifactsInTempFolders(repoKey);
        for (RepoPath tempFolder : tempFolders) {
            cleanup(repoKey, tempFolder.getPath(), false);
        }
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * Throws IllegalArgumentException when the digest, repo name or tag is blank, when the
     * manifest content is empty, or when a list manifest deserializes to null. The
     * try-with-resources closes the stream on every path.
     */
    @Override
    public DockerV2InfoModel getDockerV2Model(RepoPath manifestPath, boolean convertSizeToHumanReadable) throws
            IOException, IllegalArgumentException {
        try (InputStream stream = repoService.getResourceStreamHandle(manifestPath).getInputStream()) {
            Properties properties = propertiesService.getProperties(manifestPath);
            // The digest is prefixed with "sha256:" further down to build the DockerDigest passed
            // to the single-manifest deserializer.
            String digest = getPathDigest(manifestPath, properties);
            String dockerRepo = properties.getFirst("docker.repoName");
            String tag = properties.getFirst("docker.manifest");

            if (StringUtils.isBlank(digest) || StringUtils.isBlank(dockerRepo) || StringUtils.isBlank(tag)) {
                throw new IllegalArgumentException("Error retrieving manifest properties for path " +
                        manifestPath.toPath());
            }
            // The type may be missing; getManifestType then falls back to signed schema 1.
            String type = properties.getFirst("docker.manifest.type");
            // An empty manifest is rejected here instead of being handed to the deserializers.
            byte[] manifestBytes = IOUtils.toByteArray(DockerUtil.boundedManifestInputStream(stream));
            if (manifestBytes == null || manifestBytes.length < 1) {
                throw new IllegalArgumentException("Error retrieving manifest content for path " +
                        manifestPath.toPath());
            }
            // context, repo and dockerDigest are used only by the single-manifest branch; the list
            // branch ignores them.
            DockerPackageWorkContext context = new DockerPackageWorkContext(manifestPath);
            DockerArtifactoryService repo = new DockerArtifactoryService(context, manifestPath.getRepoKey());
            DockerDigest dockerDigest = new DockerDigest("sha256:" + digest);

            ManifestType manifestType = getManifestType(type);
            // List types are parsed by the list deserializer, with isOci choosing the OCI form.
            // All other types go through ManifestDeserializer and fromV2Info, which is the only
            // path that uses convertSizeToHumanReadable.
            if (manifestType.isList()) {
                ManifestListJson manifestListJson = ManifestListSchema2Deserializer.deserialize(manifestBytes,
                        manifestType.isOci());
                if (manifestListJson == null) {
                    throw new IllegalArgumentException("Failed deserializing list manifest content for path " +
                            manifestPath.toPath());
                }
                return DockerUtil.fromListInfo(manifestListJson, manifestType, dockerRepo, tag);
            } else {
                return DockerUtil.fromV2Info(
                        ManifestDeserializer.deserialize(repo, dockerRepo, tag, manifestType, manifestBytes,
                                dockerDigest),
                        manifestType,
                        convertSizeToHumanReadable
                );
            }
        }
    }

    /**
     * When the DB service reports SHA-256 as ready, the digest comes from the file info. Otherwise
     * it comes from the "sha256" property, which can be absent and then causes the blank-digest
     * error in getDockerV2Model. The DB service bean is looked up on every call.
     */
    private String getPathDigest(RepoPath manifestPath, Properties properties) {
        String digest;
        if (StorageContextHelper.get().beanForType(InternalDbService.class).isSha256Ready()) {
            digest = repoService.getFileInfo(manifestPath).getSha2();
        } else {
            digest = properties.getFirst("sha256");
        }
        return digest;
    }

    /**
     * Returns null when no remote repo exists for the key. The key must name a Docker remote repo,
     * because the result is cast to DockerHttpRepo.
     */
    @Override
    public String fetchDockerAuthToken(DockerTokenCacheKey tokenCacheKey) {
        String token = null;
        DockerHttpRepo dockerHttpRepo = (DockerHttpRepo)repoService.remoteRepositoryByKey(tokenCacheKey.getRepoKey());
        if (dockerHttpRepo != null) {
            token = dockerHttpRepo.fetchDockerAuthToken(tokenCacheKey);
        }
        return token;
    }

    /**
     * A manifest with no "docker.manifest.type" property is treated as signed schema 1. Any other
     * value is parsed as a media type, so a malformed one makes MediaType.valueOf throw
     * IllegalArgumentException.
     */
    private ManifestType getManifestType(String type) {
        if (StringUtils.isBlank(type)) {
            return ManifestType.Schema1Signed;
        }
        return ManifestType.from(MediaType.valueOf(type));
    }

    /**
     * Every remote repo built through this factory is a DockerHttpRepo, which is what the cast in
     * fetchDockerAuthToken depends on.
     */
    @Override
    public HttpRepo build(RemoteRepoConfig repoConfig, HttpRepoDescriptor repoDescriptor, RemoteRepo oldRemoteRepo) {
        return new DockerHttpRepo(repoDescriptor, repoConfig, repoService, addonsManager, researchService,
                oldRemoteRepo, onlineMonitorService, configService, rateLimiterService);
    }

    @Override
    public RepoType getRepoType() {
        return RepoType.Docker;
    }

    @Override
    public void dockerV2promote(String repoKey, DockerV2Promotion promotion) {
        dockerService.dockerV2promote(repoKey, promotion);
    }

    @Override
    public UserReadableFilesCache getBlobsRepoPathCache() {
        return dockerService.getBlobsRepoPathCache();
    }

    @Override
    public boolean isDockerManifestFolder(@Nonnull RepoPath repoPath) {
        return dockerService.isDockerManifestFolder(repoPath);
    }

    /**
     * Each entry is built as path + "/" + name; for example, path "lib/foo" and name "_uploads"
     * give "lib/foo/_uploads". The set removes repeated paths.
     */
    private Set<RepoPath> findArtifactsInTempFolders(String repoKey) {
        Set<RepoPath> tempFolders = new HashSet<>();
        List<AqlItem> allTempFoldersInRepo = aqlService.executeQueryEager(createQuery(repoKey)).getResults();
        for (AqlItem aqlItem : allTempFoldersInRepo) {
            String name = aqlItem.getName();
            String path = aqlItem.getPath();
            tempFolders.add(RepoPathFactory.create(repoKey, path + "/" + name));
        }
        return tempFolders;
    }

    // Finds the "_uploads" folders of the repository, up to the configured result limit
    private AqlApiItem createQuery(String repoKey) {
        // Only path and name are included, since those are the only fields
        // findArtifactsInTempFolders reads; distinct is turned off.
        return AqlApiItem.createWithEmptyResults()
                .filter(
                        AqlBase.and(
                                AqlApiItem.repo().equal(repoKey),
                                AqlApiItem.type().equal(AqlItemTypeEnum.folder.signature),
                                AqlApiItem.name().equal("_uploads")
                        )
                )
                .include(AqlApiItem.path(), AqlApiItem.name())
                .distinct(false)
                .limit(ConstantValues.dockerCleanupTmpFolderMaxSearchResult.getLong());
    }
}
