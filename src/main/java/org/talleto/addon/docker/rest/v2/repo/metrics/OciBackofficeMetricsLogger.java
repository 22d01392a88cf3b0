/*
 * Reports one count per OCI manifest event to the backoffice metric logger, but only while the
 * manifest-tracking flag is on. logOciMetric turns the summary info into a label map, lowercasing
 * every value and omitting null values and false flags. It sends that map with value 1 under the
 * suffix prefixed by jfrt_oci_. Before labelling, the user agent is cut down to its leading
 * name/version token.
 */
package org.talleto.addon.docker.rest.v2.repo.metrics;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.metrics.backoffice.ArtifactoryBackofficeMetricLogger;
import org.jfrog.metrics.backoffice.exception.BackofficeMetricsException;
import org.jfrog.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OciBackofficeMetricsLogger {

    private final ArtifactoryBackofficeMetricLogger backofficeMetricLogger;
    public static final String MANIFESTS_CREATED_METRIC_SUFFIX = "manifests_created";
    public static final String LIST_OF_LIST_METRIC_SUFFIX = "list_of_list_manifest_created";

    @Autowired
    public OciBackofficeMetricsLogger(ArtifactoryBackofficeMetricLogger backofficeMetricLogger) {
        this.backofficeMetricLogger = backofficeMetricLogger;
    }


    public void logOciMetric(String metricNameSuffix, OciSummeryBackofficeMetricsInfo ociSummeryBackofficeMetricsInfo) throws BackofficeMetricsException{
        // The flag is read through isEnabled on each call; when it is off, the method returns
        // without logging or sending anything.
        if (isEnabled()) {
            log.debug("Starting report for OCI metric: {}:{}", getOciMetricName(metricNameSuffix), ociSummeryBackofficeMetricsInfo);

            Map<String, String> labels = new HashMap<>();
            putIfNotNull(labels, "package_type", ociSummeryBackofficeMetricsInfo.getPackageType());
            putIfNotNull(labels, "repo_type", ociSummeryBackofficeMetricsInfo.getRepoType());
            putIfNotNull(labels, "media_type", ociSummeryBackofficeMetricsInfo.getMediaType());
            putIfNotNull(labels, "config_media_type", ociSummeryBackofficeMetricsInfo.getConfigMediaType());
            putIfNotNull(labels, "user_agent", getExtractedUserAgentTypeWithVersion(ociSummeryBackofficeMetricsInfo.getUserAgent()));
            // Boolean labels are added only when true, so a false flag leaves the key out rather
            // than sending "false".
            putIfTrue(labels, "has_subject", ociSummeryBackofficeMetricsInfo.isHasSubject());
            putIfTrue(labels, "is_list_of_list", ociSummeryBackofficeMetricsInfo.isListOfListManifest());
            handleArtifactType(ociSummeryBackofficeMetricsInfo, labels);


            log.debug("Sending OCI metric: {}:{} with labels: {}",
                    getOciMetricName(metricNameSuffix), ociSummeryBackofficeMetricsInfo, labels);

            // Each call adds 1 to the metric; with MANIFESTS_CREATED_METRIC_SUFFIX the name is
            // jfrt_oci_manifests_created.
            backofficeMetricLogger.logMetric(labels, getOciMetricName(metricNameSuffix), 1L);

            log.debug("Finished report for OCI metric: {}:{}", getOciMetricName(metricNameSuffix));
        }
    }

    public static boolean isEnabled(){
        return ConstantValues.ociManifestTrackingMetricsEnabled.getBoolean();
    }

    private void handleArtifactType(OciSummeryBackofficeMetricsInfo ociSummeryBackofficeMetricsInfo, Map<String, String> labels) {
        // artifact_type is left out when it repeats the config media type, including when both are
        // null.
        if (Objects.equals(ociSummeryBackofficeMetricsInfo.getArtifactType(), ociSummeryBackofficeMetricsInfo.getConfigMediaType())){
            return;
        }
        putIfNotNull(labels, "artifact_type", ociSummeryBackofficeMetricsInfo.getArtifactType());
    }

    @Nonnull
    public static String getOciMetricName(String metricNameSuffix) {
        return "jfrt_oci_" + metricNameSuffix;
    }

    private void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            // Values are lowercased, so "Docker" and "docker" end up as the same label value.
            map.put(key, value.toLowerCase());
        }
    }

    private void putIfTrue(Map<String, String> map, String key, boolean condition) {
        if (condition) {
            map.put(key, "true");
        }
    }

    private static String getExtractedUserAgentTypeWithVersion(String userAgent) {
        if (userAgent == null) {
            return null;
        }

        // Truncating first limits both the regex input and the fallback value to 100 characters.
        int USER_AGENT_MAX_LENGTH = 100;
        if (userAgent.length() > USER_AGENT_MAX_LENGTH) {
            userAgent = userAgent.substring(0, USER_AGENT_MAX_LENGTH);
        }

        // Captures the leading name and version up to the next whitespace or slash: "Tool/1.2
        // other/3" becomes "Tool/1.2", and "a/b/c" becomes "a/b". "tool" and " tool/1" do not
        // match and are returned whole; putIfNotNull lowercases the result later.
        String regex = "^([^\\s/]+)/([^\\s/]+)";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(userAgent);

        if (matcher.find()) {
            return matcher.group(1) + "/" + matcher.group(2);
        } else {
            return userAgent;
        }
    }
}
