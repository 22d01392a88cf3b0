// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

import java.util.List;
import java.util.Set;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;

/**
 * Supplies the queue configurations of one package type; the host registers them for each
 * repository of that type when {@link #shouldBeRegistered()} is true.
 */
public interface QueueConfigurationRegistrar {

    PackageType getPackageType();

    Set<RepoType> getRepoTypes();

    List<QueueConfiguration> getConfigurations(String repoKey);

    boolean shouldBeRegistered();
}
