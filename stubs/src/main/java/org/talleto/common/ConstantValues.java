// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common;

/**
 * Named settings of the host. Each is read from the system property {@code "talleto." + name()},
 * falling back to its default.
 */
public enum ConstantValues {
    // Locks and limits
    locksTimeoutSecs("120"),
    remoteFetchingListMaximumIteration("10"),
    repoRemoteFollowRedirectSettings("true"),
    buildInfoManifestFileSizeLimitBytes(String.valueOf(10L * 1024 * 1024)),
    HttpClientMaxDockerTokenConnections("20"),

    // Caches
    dockerArtifactCacheSize("1000"),
    dockerBlobsCachesEnabled("true"),
    /** Zero or less: sized from the heap instead. */
    dockerBlobsCacheSizeInBytes("0"),
    dockerBlobsCacheStatsPrintIntervalMillis("60000"),
    dockerCacheStatsPrintIntervalMillis("60000"),
    dockerVirtualBlobCacheEnabled("true"),
    dockerVirtualBlobCacheSize("10000"),
    dockerVirtualBlobCacheExpiryTimeMinutes("60"),
    dockerVirtualManifestCacheEnabled("true"),
    dockerManifestsCacherEnabled("true"),
    dockerManifestsCacherMissBeforeUpdateCount("5"),

    // Catalog, tags list and referrers indexes
    dockerCatalogAutoCalculation("true"),
    dockerCatalogIncrementalIndexEnabled("false"),
    dockerCatalogIncrementalIndexErrorSupport("true"),
    dockerCatalogIndexWorkers("4"),
    dockerTagsListIncrementalIndexEnabled("false"),
    dockerTagsListIncrementalIndexErrorSupport("true"),
    dockerTagsListIndexWorkers("4"),
    ociReferrersApiEnabled("true"),
    ociReferrersIncrementalIndexErrorSupport("true"),
    ociReferrersIndexWorkers("4"),
    ociFetchReferrersFromRemoteCacheEnabled("true"),
    dockerTagsCatalogLockTimeoutMillis("30000"),
    dockerCatalogsTagsFallbackFetchFromRemoteCache("true"),
    /** Comma separated full remote URLs whose tags and catalog are read from cache only. */
    dockerRemoteRepoTagsAndCatalogUrls(""),
    dockerFilterCatalogByUserPermission("true"),
    dockerFilterDigestsFromTagsListEnabled("true"),
    dockerPaginationLastEntryAsIntEnabled("false"),

    // Manifests and blobs
    dockerHeadManifestEnabled("true"),
    dockerIsListOfListManifestSupported("true"),
    dockerCompleteManifestOverrideEnabled("false"),
    dockerManifestMarkerLockTimeoutMillis("30000"),
    dockerGetBlobFromUploadEnabled("true"),
    dockerCopyBlobsToUploadsFolder("false"),
    dockerEnforceSearchForBlobUnderImage("false"),
    dockerSearchBlobByFilenameEnabled("false"),
    dockerSearchAssumeSha2Migrated("false"),
    dockerSearchManifestByDigestAndTagEnabled("false"),
    dockerHeuristicSearchRepositoriesLimit("10"),
    dockerSkipHeuristicOnScopedTokens("false"),
    dockerVerifyBlobChecksumBeforeCopy("true"),
    dockerTriggerOnCreateOnMvCopy("true"),
    dockerManifestListPromoterRenameEnabled("true"),
    dockerSkipFederationBinaryCheck("false"),
    /** Comma separated user-agent prefixes ("*" for any) whose Accept headers are overridden. */
    ociAcceptedUserAgentsList(""),
    ociManifestTrackingMetricsEnabled("false"),

    // Remote and virtual repositories
    dockerRemoteBlobStreamingEnabled("false"),
    dockerVerifyBlobChecksumBeforeCaching("true"),
    dockerRemoteCacheSearchByDigestEnabled("true"),
    dockerRemoteEnableReservedResourceHandling("false"),
    dockerRemoteEnforceDefaultConfigurationEnabled("true"),
    dockerPreemptiveAuthOnSmartReposEnabled("false"),
    dockerVirtualManifestSyncerUseHeuristic("false"),
    dockerVirtualPrefer404Over403OnNotFound("false"),

    // Cleanup jobs
    dockerCleanupMaxAgeMillis(String.valueOf(24L * 60 * 60 * 1000)),
    dockerCleanupTmpFolderMaxSearchResult("10000"),
    dockerTagsCleanupIntervalSecs("60"),
    dockerTagsCleanupQuietPeriodSecs("300"),
    dockerTagsCleanupDeleteRetentions("false"),
    dockerRetentionCleanSubManifests("true"),
    dockerTagsOrphanLayersCleanupIntervalSecs("60"),
    dockerTagsOrphanLayersCleanupQuietPeriodSecs("60"),
    dockerTagsOrphanLayersCleanupIgnorePeriodMillis(String.valueOf(60L * 60 * 1000)),
    /** Comma separated file extensions the orphan-layer cleanup leaves alone. */
    dockerOrphanLayersCleanupExcludeExtensionList("");

    private static final String PROPERTY_PREFIX = "talleto.";

    private final String defaultValue;

    ConstantValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getString() {
        return System.getProperty(PROPERTY_PREFIX + name(), defaultValue);
    }

    public int getInt() {
        return Integer.parseInt(getString().trim());
    }

    public long getLong() {
        return Long.parseLong(getString().trim());
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getString().trim());
    }
}
