// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.packagetype.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Whether foreign layers may be downloaded, and the URL patterns they must match. */
@Data
public class ExternalDependencies {
    private boolean enabled;
    private List<String> patterns = new ArrayList<>();
}
