// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import com.jfrog.bintray.client.api.handle.Bintray;

/** A repository that distributes to an external distribution platform. */
public interface DistributionRepo {

    Bintray getClient();
}
