// Stand-in for the host's API: only the members the addon calls.
package org.talleto.metrics.backoffice;

import java.util.Map;

/**
 * Sends usage metrics to the back office.
 */
public interface ArtifactoryBackofficeMetricLogger {

    void logMetric(Map<String, String> labels, String metricName, long value);
}
