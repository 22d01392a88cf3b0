// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.context;

public final class ContextHelper {
    private static volatile ArtifactoryContext context;

    private ContextHelper() {
    }

    public static ArtifactoryContext get() {
        return context;
    }

    // Set by the host when it starts.
    public static void set(ArtifactoryContext newContext) {
        context = newContext;
    }
}
