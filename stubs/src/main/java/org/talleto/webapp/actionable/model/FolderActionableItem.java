// Stand-in for the host's API: only the members the addon calls.
package org.talleto.webapp.actionable.model;

import lombok.Getter;

import org.talleto.fs.MutableFolderInfo;
import org.talleto.webapp.actionable.ActionableItem;

/**
 * A folder of the browse tree; compacted folders show a chain of single-child folders as one node.
 */
@Getter
public class FolderActionableItem implements ActionableItem {
    private final MutableFolderInfo folderInfo;
    private final boolean compacted;

    public FolderActionableItem(MutableFolderInfo folderInfo, boolean compacted) {
        this.folderInfo = folderInfo;
        this.compacted = compacted;
    }
}
