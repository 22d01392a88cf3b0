// Stand-in for the host's API: only the members the addon calls.
package org.talleto.event.queue;

import org.apache.commons.lang3.StringUtils;

public final class QueueCursorUtils {

    private QueueCursorUtils() {
    }

    /**
     * Name of a repository's queue cursor, e.g. {@code docker-local_INCREMENTAL_INDEX_tags}. The
     * variant part is left out when blank.
     */
    public static String getCursorName(String repoKey, QueueCursorType cursorType, String variant) {
        String name = repoKey + "_" + cursorType.name();
        return StringUtils.isBlank(variant) ? name : name + "_" + variant;
    }
}
