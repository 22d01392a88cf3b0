// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.home;

import java.util.Properties;

/**
 * The host's home: its settings file, read into properties. The host's start installs it with
 * {@link #bind}; until then a home with no properties is used.
 */
public class ArtifactoryHome {
    private static volatile ArtifactoryHome current = new ArtifactoryHome(new Properties());

    private final Properties artifactoryProperties;

    public ArtifactoryHome(Properties artifactoryProperties) {
        this.artifactoryProperties = artifactoryProperties;
    }

    public static ArtifactoryHome get() {
        return current;
    }

    public static void bind(ArtifactoryHome home) {
        current = home;
    }

    public Properties getArtifactoryProperties() {
        return artifactoryProperties;
    }
}
