// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.properties;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public interface PropertiesService {

    Properties getProperties(RepoPath repoPath);

    // Replaces the item's properties with the given ones.
    void setProperties(RepoPath repoPath, Properties properties, boolean fireEvents);
}
