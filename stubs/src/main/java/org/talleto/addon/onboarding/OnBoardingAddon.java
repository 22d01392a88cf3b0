// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.onboarding;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.repo.RepoType;

/**
 * Records users' first steps (first upload, first download) per repository type.
 */
public interface OnBoardingAddon extends Addon {

    void userUploadedPackage(RepoType repoType, String repoKey, String packageName, String version);

    void userDownloadedPackage(RepoType repoType, String repoKey, String packageName, String version);
}
