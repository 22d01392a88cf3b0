// Stand-in for the host's API: only the members the addon calls.
package org.talleto.checksum;

import java.util.EnumMap;
import java.util.Map;

/** The checksums of a file, one per type. */
public class ChecksumsInfo {
    private final Map<ChecksumType, ChecksumInfo> checksums = new EnumMap<>(ChecksumType.class);

    public void addChecksumInfo(ChecksumInfo info) {
        checksums.put(info.getType(), info);
    }

    public String getSha1() {
        return actual(ChecksumType.sha1);
    }

    public String getSha256() {
        return actual(ChecksumType.sha256);
    }

    public String getMd5() {
        return actual(ChecksumType.md5);
    }

    private String actual(ChecksumType type) {
        ChecksumInfo info = checksums.get(type);
        return info == null ? null : info.getActual();
    }
}
