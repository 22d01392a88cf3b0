// Stand-in for the host: feature adoption, back-office metrics, metadata-service indexing and evidence, recorded in memory.
package org.talleto.host;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.evidence.EvidenceCreationService;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.metrics.backoffice.ArtifactoryBackofficeMetricLogger;
import org.talleto.metrics.framework.adoption.FeatureAdoptionService;
import org.talleto.repo.RepoPath;

/** Each record is one line of text, e.g. "metric oci.pull 1 {repo=docker-local}". */
@Slf4j
@Component
public class HostUsageRecorder implements FeatureAdoptionService, ArtifactoryBackofficeMetricLogger,
        MetadataServiceIndexHandler, EvidenceCreationService {
    private final List<String> records = new CopyOnWriteArrayList<>();
    private final List<Evidence> evidence = new CopyOnWriteArrayList<>();

    /** What one evidence creation was given. */
    public record Evidence(List<RepoPath> subjectPaths, String attestation, String publicKey) {
    }

    public List<String> getRecords() {
        return List.copyOf(records);
    }

    public List<Evidence> getEvidence() {
        return List.copyOf(evidence);
    }

    private void record(String line) {
        log.debug("Recorded: {}", line);
        records.add(line);
    }

    @Override
    public void trackAdoption(FeatureAdoptionFeature feature, FeatureAdoptionAction action, boolean success,
            String subFeature) {
        record("adoption " + feature + " " + action + " " + success + " " + subFeature);
    }

    @Override
    public void logMetric(Map<String, String> labels, String metricName, long value) {
        record("metric " + metricName + " " + value + " " + labels);
    }

    @Override
    public void indexPackageAsync(ItemInfo itemInfo, Properties properties) {
        record("index " + itemInfo.getRepoPath());
    }

    @Override
    public boolean isEvidenceOCICreationAllowed() {
        return true;
    }

    @Override
    public void createEvidenceOCI(List<RepoPath> subjectPaths, String attestation, String publicKey) {
        evidence.add(new Evidence(List.copyOf(subjectPaths), attestation, publicKey));
        record("evidence " + subjectPaths + " key " + publicKey + ", " + attestation.length() + " bytes");
    }
}
