// Stand-in for the host's API: only the members the addon calls.
package org.talleto.sapi.fs;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;

/** A stored item (file or folder) with its properties. */
public class VfsItem<T extends ItemInfo> {
    private final T info;
    private final Properties properties;

    public VfsItem(T info, Properties properties) {
        this.info = info;
        this.properties = properties == null ? new PropertiesImpl() : properties;
    }

    public T getInfo() {
        return info;
    }

    public Properties getProperties() {
        return properties;
    }

    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    public String getRepoKey() {
        return getRepoPath().getRepoKey();
    }

    public String getPath() {
        return getRepoPath().getPath();
    }

    public String getName() {
        return getRepoPath().getName();
    }

    public boolean isFolder() {
        return info.isFolder();
    }

    public boolean isFile() {
        return !info.isFolder();
    }
}
