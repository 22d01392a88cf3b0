// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.analytics;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.repo.RepoType;

/**
 * Counts package usage per repository type.
 */
public interface AnalyticsAddon extends Addon {

    void trackSuccessfulPackageUpload(RepoType repoType);

    void trackSuccessfulPackageDownload(RepoType repoType);

    void trackSuccessfulPackageHeadRequest(RepoType repoType);

    void trackPackageDownloadRedirect(RepoType repoType);

    void userCreatedToken(RepoType repoType, String userName);
}
