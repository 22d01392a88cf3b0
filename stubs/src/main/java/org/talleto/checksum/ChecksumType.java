// Stand-in for the host's API: only the members the addon calls.
package org.talleto.checksum;

public enum ChecksumType {
    sha1, sha256, md5
}
