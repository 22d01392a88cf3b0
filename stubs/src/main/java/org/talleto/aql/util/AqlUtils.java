// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.util;

import org.apache.commons.lang3.StringUtils;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public final class AqlUtils {

    private AqlUtils() {
    }

    // Items at the repository root have the path "." (or an empty one).
    public static RepoPath fromAql(AqlItem item) {
        String path = item.getPath();
        String fullPath = StringUtils.isEmpty(path) || ".".equals(path)
                ? item.getName() : path + "/" + item.getName();
        return RepoPathFactory.create(item.getRepo(), fullPath);
    }
}
