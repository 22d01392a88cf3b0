// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.result.rows;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.aql.util.AqlUtils;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

/**
 * A file view of an item row.
 */
public class FileInfoItemRow {
    private final AqlItem item;

    public FileInfoItemRow(AqlItem item) {
        this.item = item;
    }

    public String getRepo() {
        return item.getRepo();
    }

    public RepoPath getRepoPath() {
        return AqlUtils.fromAql(item);
    }

    // The file info is read from the repository the row points to.
    public FileInfo toFileInfo() {
        return ContextHelper.get().beanForType(RepositoryService.class).getFileInfo(getRepoPath());
    }
}
