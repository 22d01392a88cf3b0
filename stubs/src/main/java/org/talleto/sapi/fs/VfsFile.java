// Stand-in for the host's API: only the members the addon calls.
package org.talleto.sapi.fs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;

/** A stored file with its content. */
public class VfsFile<T extends FileInfo> extends VfsItem<T> {
    private final byte[] content;

    public VfsFile(T info, Properties properties, byte[] content) {
        super(info, properties);
        this.content = content;
    }

    /** A new stream over the content. */
    public InputStream getStream() {
        return new ByteArrayInputStream(content);
    }

    public long length() {
        return content.length;
    }

    public String getSha2() {
        return getInfo().getSha2();
    }
}
