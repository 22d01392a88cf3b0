// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.bintray;

import com.jfrog.bintray.client.api.handle.Bintray;

public interface BintrayService {

    /**
     * A new client authenticated with the configured default Bintray user; the caller closes it.
     */
    Bintray createBasicAuthBintrayClient();
}
