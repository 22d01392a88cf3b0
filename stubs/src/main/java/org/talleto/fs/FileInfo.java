// Stand-in for the host's API: only the members the addon calls.
package org.talleto.fs;

import lombok.Getter;
import lombok.Setter;

import org.talleto.checksum.ChecksumsInfo;
import org.talleto.repo.RepoPath;
import org.talleto.resource.RepoResourceInfo;

@Getter
@Setter
public class FileInfo extends ItemInfo implements RepoResourceInfo {
    private long size;
    private String mimeType;
    private ChecksumsInfo checksumsInfo = new ChecksumsInfo();

    public FileInfo(RepoPath repoPath) {
        super(repoPath);
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public String getSha1() {
        return checksumsInfo.getSha1();
    }

    @Override
    public String getSha2() {
        return checksumsInfo.getSha256();
    }

    public String getMd5() {
        return checksumsInfo.getMd5();
    }
}
