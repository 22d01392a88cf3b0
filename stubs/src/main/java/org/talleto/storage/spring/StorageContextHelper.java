// Stand-in for the host's API: only the members the addon calls.
package org.talleto.storage.spring;

import org.talleto.api.context.ArtifactoryContext;

/**
 * Holds the storage layer's context (its beans).
 */
public final class StorageContextHelper {
    private static volatile ArtifactoryContext context;

    private StorageContextHelper() {
    }

    public static ArtifactoryContext get() {
        return context;
    }

    // Set by the host when it starts.
    public static void set(ArtifactoryContext storageContext) {
        context = storageContext;
    }
}
