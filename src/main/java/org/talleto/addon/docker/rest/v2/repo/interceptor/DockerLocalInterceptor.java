/*
 * Post-processes files whose names count as OCI manifests, but only in local or federated
 * Docker-group repos. On create, it counts overwrites of list.manifest.json and makes sure the
 * manifest-type and content-type properties exist, parsing the manifest bytes when the type
 * property is absent. It then reports a manifests-created metric with the resolved type and adds a
 * subject hint when a subject property is present. Finally it notifies the evidence service and
 * records OCI adoption. Move and copy queue async package indexing for the target and, when a
 * configuration flag is set, replay the create logic. Creating the docker.repoName property also
 * queues indexing.
 */
package org.talleto.addon.docker.rest.v2.repo.interceptor;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nullable;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.docker.evidence.EvidenceNotificationService;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTag;
import org.talleto.addon.docker.rest.v2.repo.metrics.OciBackofficeMetricsLogger;
import org.talleto.api.events.EventLogHintManager;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.common.MutableStatusHolder;
import org.talleto.event.EventHintType;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.metrics.framework.adoption.FeatureAdoptionService;
import org.talleto.metrics.framework.adoption.packages.PackagesLabels;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.RequestThreadLocal;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.rest.handler.DockerManifestGetHandler;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles OCI manifest files in local docker repos: sets their manifest properties, reports metrics and
 * triggers package indexing.
 */
@Slf4j
public class DockerLocalInterceptor extends StorageInterceptorAdapter {
    private final InternalRepositoryService repositoryService;
    private final PropertiesService propertiesService;
    private final SecurityService securityService;
    private final FeatureAdoptionService featureAdoptionService;
    private final MetadataServiceIndexHandler packageMetadataServiceIndexHandler;
    private final MeterRegistry meterRegistry;
    private final OciBackofficeMetricsLogger ociBackofficeMetricsLogger;
    private final EvidenceNotificationService evidenceNotificationService;

    /**
     * Constructor injection only stores the collaborators. None of them is called here.
     */
    @Autowired
    DockerLocalInterceptor(InternalRepositoryService repoService,
                           PropertiesService propertiesService,
                           SecurityService securityService,
                           FeatureAdoptionService featureAdoptionService,
                           MetadataServiceIndexHandler packageMetadataServiceIndexHandler,
                           MeterRegistry meterRegistry,
                           OciBackofficeMetricsLogger ociBackofficeMetricsLogger,
                           EvidenceNotificationService evidenceNotificationService) {
        this.repositoryService = repoService;
        this.propertiesService = propertiesService;
        this.securityService = securityService;
        this.featureAdoptionService = featureAdoptionService;
        this.packageMetadataServiceIndexHandler = packageMetadataServiceIndexHandler;
        this.meterRegistry = meterRegistry;
        this.ociBackofficeMetricsLogger = ociBackofficeMetricsLogger;
        this.evidenceNotificationService = evidenceNotificationService;
    }

    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // Directories and non-manifest names are skipped before the repo lookup.
        if (fsItem.isFile() && NamingUtils.isOciManifestFile(fsItem.getRepoPath().getName())) {
            LocalRepo<?, ?> localRepo = repositoryService.localOrFederatedRepositoryByKey(fsItem.getRepoPath().getRepoKey());
            if (localRepo == null || !localRepo.getRepoConfig().getPackageType().isDockerGroup()) {
                return;
            }

            reportOnOverrideManifestListIfNeeded(fsItem);
            // The type resolved here is null when it cannot be determined. Both the metric and the
            // adoption tracking below tolerate null and then report nothing.
            ManifestType manifestType = setManifestPropertiesIfNeeded(fsItem, localRepo);
            reportOciManifestsCreatedMetric(fsItem, manifestType, localRepo);

            // The subject is read after the property step, which may have added it when the
            // manifest bytes were parsed.
            putSubjectHint(fsItem, fsItem.getProperties().getFirst("subject"));

            evidenceNotificationService.reportOnOverrideManifestListIfNeeded(fsItem, localRepo);
            trackAdoptionIfNeeded(manifestType);
        }
    }

    private void reportOciManifestsCreatedMetric(VfsItem<? extends ItemInfo> fsItem, ManifestType manifestType ,LocalRepo<?, ?> localRepo) {
        // The metric name is computed before the null check so that the skip message can include
        // it.
        var ociMetricName = OciBackofficeMetricsLogger.getOciMetricName(OciBackofficeMetricsLogger.MANIFESTS_CREATED_METRIC_SUFFIX);

        // Without a resolved manifest type there is no media-type label, so no metric is sent.
        if (fsItem == null || manifestType == null || localRepo == null) {
            log.debug("fsItem/manifestType/localRepo is null, Failed to report %s metric from repo: %s, path: %s"
                    .formatted(ociMetricName, fsItem.getRepoKey(), fsItem.getPath()));
            return;
        }
        try {
            log.debug("Start reporting %s metric from repo: %s, path: %s"
                    .formatted(ociMetricName, fsItem.getRepoKey(), fsItem.getPath()));

            // hasSubject is true when the subject property exists. The user agent comes from the
            // current request thread.
            final OciSummeryBackofficeMetricsInfo ociSummeryBackofficeMetricsInfo = OciSummeryBackofficeMetricsInfo.builder()
                    .mediaType(manifestType.toString())
                    .configMediaType(fsItem.getProperties().getFirst("docker.config.media.type"))
                    .hasSubject(fsItem.getProperties().getFirst("subject") != null)
                    .artifactType(fsItem.getProperties().getFirst("oci.artifact.type"))
                    .packageType(localRepo.getRepoConfig().getPackageType().getType())
                    .repoType(localRepo.getRepoConfig().getRepoType().getConfigName())
                    .userAgent(RequestThreadLocal.getUserAgent())
                    .build();

            log.debug("Sending OCI metric: %s:%s with labels: %s"
                    .formatted(ociMetricName, ociSummeryBackofficeMetricsInfo, ociSummeryBackofficeMetricsInfo));
            ociBackofficeMetricsLogger.logOciMetric(OciBackofficeMetricsLogger.MANIFESTS_CREATED_METRIC_SUFFIX, ociSummeryBackofficeMetricsInfo);
            log.debug("Finished reporting %s metric from repo: %s, path: %s"
                    .formatted(ociMetricName, fsItem.getRepoKey(), fsItem.getPath()));
        } catch (Exception e) {
            String errorMsg = "Failed to report %s metric from repo: %s, path: %s"
                    .formatted(ociMetricName, fsItem.getRepoKey(), fsItem.getPath());
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
    }

    /**
     * No hint is stored when the manifest has no subject.
     */
    private static void putSubjectHint(VfsItem<? extends ItemInfo> fsItem, String subject) {
        if (subject != null) {
            // A one-field JSON object; the subject value is escaped by the JSON node.
            EventLogHintManager.put(EventHintType.PackageIndexExtraInfo, fsItem.getRepoPath(),
                    JsonNodeFactory.instance.objectNode().put("subject", subject).toString());
        }
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        if (targetItem.isFile() && NamingUtils.isOciManifestFile(targetItem.getRepoPath().getName())) {
            // The context is passed as null when afterCreate is replayed. afterCreate does not
            // read it, so this is harmless.
            packageMetadataServiceIndexHandler.indexPackageAsync(targetItem.getInfo(), targetItem.getProperties());
            if (ConstantValues.dockerTriggerOnCreateOnMvCopy.getBoolean()) {
                this.afterCreate(targetItem, statusHolder, null);
            }
        }
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        if (targetItem.isFile() && NamingUtils.isOciManifestFile(targetItem.getRepoPath().getName())) {
            packageMetadataServiceIndexHandler.indexPackageAsync(targetItem.getInfo(), targetItem.getProperties());
            if (ConstantValues.dockerTriggerOnCreateOnMvCopy.getBoolean()) {
                this.afterCreate(targetItem, statusHolder, null);
            }
        }
    }

    @Override
    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key,
                                    String... values) {
        // Only this property key triggers reindexing; any other property creation is ignored.
        if ("docker.repoName".equals(key)) {
            packageMetadataServiceIndexHandler.indexPackageAsync(fsItem.getInfo(), fsItem.getProperties());
        }
    }

    /**
     * This runs as the system user so that properties can be read and written regardless of the
     * caller's permissions. When docker.manifest.type is already set, content-type is copied from
     * it only if blank, and the type is parsed from that string. Otherwise the manifest content is
     * parsed. Any exception yields null after logging.
     */
    @Nullable
    private ManifestType setManifestPropertiesIfNeeded(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo) {
        try {
            return securityService.callAsSystem(() -> {
                Properties properties = fsItem.getProperties();
                String manifestTypeStr = properties.getFirst("docker.manifest.type");
                if (StringUtils.isNotBlank(manifestTypeStr)) {
                    boolean hasContentTypeProp = StringUtils.isNotBlank(properties.getFirst("artifactory.content-type"));
                    if (!hasContentTypeProp) {
                        properties.put("artifactory.content-type", properties.getFirst("docker.manifest.type"));
                        propertiesService.setProperties(fsItem.getRepoPath(), properties, true);
                    }
                    return ManifestType.from(manifestTypeStr);
                }
                return setManifestProperties(fsItem, localRepo, properties);
            });
        } catch (Exception e) {
            String errorMsg = "Failed to resolve manifest type from repo:" + fsItem.getRepoKey() + ", path:" + fsItem.getPath();
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            return null;
        }
    }

    /**
     * The whole manifest is read into memory. Subject and type come from the same bytes, and layer
     * metrics are reported from them. If reading or parsing fails, nothing is written and null is
     * returned. Properties are persisted only when a type is resolved: a manifest with a subject
     * but no exact type match returns null, and the subject put into the map is not saved here.
     */
    @Nullable
    private ManifestType setManifestProperties(VfsItem<? extends ItemInfo> fsItem, LocalRepo<?, ?> localRepo,
                                               Properties properties) {
        ManifestType manifestType = null;
        String subject = null;
        try (ResourceStreamHandle fileContent = localRepo.getFileContent(fsItem.getRepoPath());
             InputStream is = fileContent.getInputStream()) {
            byte[] manifestBytes = IOUtils.toByteArray(is);
            manifestType = ManifestType.fromExactMatch(manifestBytes);
            subject = DockerManifestGetHandler.getSubjectFromManifestBytes(manifestBytes);
            DockerUtils.extractAndReportLayerMetrics(manifestBytes);
        } catch (Exception e) {
            log.debug("Failed to extract manifest type", e);
            return null;
        }
        if (subject != null) {
            properties.put("subject", subject);
        }
        if (manifestType != null) {
            properties.put("docker.manifest.type", manifestType.toString());
            properties.put("artifactory.content-type", manifestType.toString());
            propertiesService.setProperties(fsItem.getRepoPath(), properties, true);
            return manifestType;
        }
        return null;
    }

    /**
     * Adoption is recorded only for OCI manifest types. A null or non-OCI type records nothing.
     */
    private void trackAdoptionIfNeeded(@Nullable ManifestType manifestType) {
        if (manifestType != null && manifestType.isOci()) {
            featureAdoptionService.trackAdoption(FeatureAdoptionFeature.OCI_IMAGE,
                    FeatureAdoptionAction.ADDED, true, PackagesLabels.SUB_FEATURE_PACKAGE);
        }
    }

    /**
     * This counts overwrites of existing manifest-list files whose content changed. Each counter
     * is tagged with latestTag "true" or "false" and the package type. Registering with the same
     * name and tags returns the existing counter, so repeated overwrites increment one series.
     * Errors are only traced.
     */
    private void reportOnOverrideManifestListIfNeeded(VfsItem<? extends ItemInfo> fsItem) {
        try {
            if (!isManifestListContentChanged(fsItem)) {
                return;
            }
            LocalRepo<?, ?> localRepo = repositoryService.localOrFederatedRepositoryByKey(fsItem.getRepoPath().getRepoKey());
            if (localRepo == null || !localRepo.getRepoConfig().getPackageType().isDockerGroup()) {
                return;
            }
            var tag = DockerTag.fromRepoPath(fsItem.getRepoPath());
            log.trace("Reporting on overriding existing manifest list file: {}", fsItem.getRepoPath());
            Counter.builder("image.override.manifest.list")
                    .description("manifest list file override counter by package type")
                    .tag("latestTag", String.valueOf(tag.getTag().equals("latest")))
                    .tag("packageType", localRepo.getRepoConfig().getPackageType().getType())
                    .register(meterRegistry)
                    .increment();
        } catch (Exception e) {
            log.trace("Failed to report on overriding existing manifest list file: {}", fsItem.getRepoPath(), e);
        }
    }

    /**
     * The check is true only for list.manifest.json held as a MutableVfsFile that existed before
     * and whose checksum changed. A brand-new file gives false, an overwrite with identical
     * content gives false, and any other item type gives false.
     */
    private boolean isManifestListContentChanged(VfsItem<? extends ItemInfo> fsItem) {
        return fsItem.getName().equals("list.manifest.json")
                && (fsItem instanceof MutableVfsFile mutableVfsFile
                && !mutableVfsFile.isOriginallyNew() && mutableVfsFile.isChecksumChanged());
    }
}
