// Stand-in for the host's API: only the members the addon calls.
package org.talleto.metrics.framework.adoption;

import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;

/**
 * Records that a feature was used.
 */
public interface FeatureAdoptionService {

    void trackAdoption(FeatureAdoptionFeature feature, FeatureAdoptionAction action, boolean success,
                       String subFeature);
}
