// Stand-in for the host: its default analytics, on-boarding and high-availability addons (one node, counts in memory).
package org.talleto.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.springframework.stereotype.Component;
import org.talleto.addon.HaAddon;
import org.talleto.addon.analytics.AnalyticsAddon;
import org.talleto.addon.onboarding.OnBoardingAddon;
import org.talleto.descriptor.repo.RepoType;

@Component
public class HostDefaultAddons implements AnalyticsAddon, OnBoardingAddon, HaAddon {
    /** Usage counts, e.g. "upload docker" or "token docker admin". */
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
    private final Map<String, ConflictsGuard<?>> guards = new ConcurrentHashMap<>();

    public long count(String what) {
        AtomicLong count = counts.get(what);
        return count == null ? 0 : count.get();
    }

    private void add(String what) {
        counts.computeIfAbsent(what, k -> new AtomicLong()).incrementAndGet();
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public void trackSuccessfulPackageUpload(RepoType repoType) {
        add("upload " + repoType.getType());
    }

    @Override
    public void trackSuccessfulPackageDownload(RepoType repoType) {
        add("download " + repoType.getType());
    }

    @Override
    public void trackSuccessfulPackageHeadRequest(RepoType repoType) {
        add("head " + repoType.getType());
    }

    @Override
    public void trackPackageDownloadRedirect(RepoType repoType) {
        add("redirect " + repoType.getType());
    }

    @Override
    public void userCreatedToken(RepoType repoType, String userName) {
        add("token " + repoType.getType() + " " + userName);
    }

    @Override
    public void userUploadedPackage(RepoType repoType, String repoKey, String packageName, String version) {
        add("first upload " + repoKey + " " + packageName);
    }

    @Override
    public void userDownloadedPackage(RepoType repoType, String repoKey, String packageName, String version) {
        add("first download " + repoKey + " " + packageName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> ConflictsGuard<T> getConflictsGuard(String mapName) {
        return (ConflictsGuard<T>) guards.computeIfAbsent(mapName, k -> new ConflictsGuard<>());
    }
}
