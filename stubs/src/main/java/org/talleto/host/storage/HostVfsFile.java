// Stand-in for the host: a stored file as storage events and repositories hand it out.
package org.talleto.host.storage;

import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.storage.fs.MutableVfsFile;

/** The file with its properties (a copy) and, for a write, whether it was new and whether its content changed. */
class HostVfsFile extends VfsFile<FileInfo> implements MutableVfsFile {
    private final boolean originallyNew;
    private final boolean checksumChanged;

    HostVfsFile(StoredNode node, Properties properties, boolean originallyNew, boolean checksumChanged) {
        super(node.fileInfo(), properties, node.content);
        this.originallyNew = originallyNew;
        this.checksumChanged = checksumChanged;
    }

    @Override
    public boolean isOriginallyNew() {
        return originallyNew;
    }

    @Override
    public boolean isChecksumChanged() {
        return checksumChanged;
    }
}
