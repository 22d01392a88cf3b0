// Stand-in for the host's API: only the members the addon calls.
package org.talleto.storage.fs;

/**
 * A repository file as it is being written: knows whether it existed before the write and whether
 * the write changed its content.
 */
public interface MutableVfsFile {

    /** True when the file did not exist before this write. */
    boolean isOriginallyNew();

    /** True when the write changed the file's checksum. */
    boolean isChecksumChanged();

    /** Content length in bytes. */
    long length();
}
