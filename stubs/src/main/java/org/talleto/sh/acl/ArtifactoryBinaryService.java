// Stand-in for the host's API: only the members the addon calls.
package org.talleto.sh.acl;

import java.io.InputStream;

import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.talleto.checksum.ChecksumType;

/**
 * Finds and reads binaries in the binary store by checksum.
 */
public interface ArtifactoryBinaryService {

    /** The stored binary with this checksum, or null. */
    BinaryElement findBinary(ChecksumType checksumType, String checksum);

    /** Opens the binary; the element's headers (e.g. repository key) go with the read. */
    InputStream getBinary(BinaryElement binaryElement) throws BinaryNotFoundException;
}
