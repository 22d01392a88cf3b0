// Stand-in for the host's API: only the members the addon calls.
package org.talleto.checksum;

import lombok.Value;

/** A checksum of a file: the one computed on the stored bytes and the one the origin claimed (may be null). */
@Value
public class ChecksumInfo {
    ChecksumType type;
    String actual;
    String original;
}
