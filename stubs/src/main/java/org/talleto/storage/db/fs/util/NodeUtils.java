// Stand-in for the host's API: only the members the addon calls.
package org.talleto.storage.db.fs.util;

import org.apache.commons.lang3.StringUtils;

public final class NodeUtils {

    private NodeUtils() {
    }

    /**
     * Number of elements of a repository-relative path: 0 for the root ("" or "/"), 2 for
     * "img/1.0". Leading, trailing and doubled slashes are ignored.
     */
    public static int getDepth(String path) {
        if (StringUtils.isBlank(path)) {
            return 0;
        }
        return StringUtils.split(path, '/').length;
    }
}
