// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

public interface CentralConfigService {

    CentralConfigDescriptor getDescriptor();
}
