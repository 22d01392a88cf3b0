// Stand-in for the host's API: only the members the addon calls.
package org.talleto.storage.db;

public interface InternalDbService {

    /**
     * True once every stored binary has its sha256 in the node table, so searches can use that
     * column instead of the sha256 property.
     */
    boolean isSha256Ready();
}
