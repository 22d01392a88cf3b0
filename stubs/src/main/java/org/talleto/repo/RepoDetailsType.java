// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import java.util.Locale;

/** The kind of a repository. */
public enum RepoDetailsType {
    LOCAL, REMOTE, VIRTUAL, FEDERATED;

    /** e.g. "Local". */
    public String typeName() {
        return name().charAt(0) + typeNameLowercase().substring(1);
    }

    public String typeNameLowercase() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The name used in configuration files, e.g. "remote". */
    public String getConfigName() {
        return typeNameLowercase();
    }
}
