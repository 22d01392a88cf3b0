// Stand-in for the host: one stored item (file or folder) of the in-memory storage.
package org.talleto.host.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableFolderInfo;
import org.talleto.md.Properties;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.resource.ResourceStreamHandle;

/**
 * Content and checksums never change once stored (a new deploy makes a new node); properties are replaced as a
 * whole, and the cache-check time moves on when a cached copy is found fresh again.
 */
final class StoredNode {
    final String repoKey;
    final String path;
    final boolean folder;
    final byte[] content;
    final String sha1;
    final String sha256;
    final String md5;
    final long created;
    final long modified;
    private volatile Properties properties;
    // When a cached copy was last fetched or confirmed against its remote.
    volatile long updated;

    StoredNode(String repoKey, String path, boolean folder, byte[] content, long created, Properties properties) {
        this.repoKey = repoKey;
        this.path = path;
        this.folder = folder;
        this.content = content;
        this.sha1 = folder ? null : digest("SHA-1", content);
        this.sha256 = folder ? null : digest("SHA-256", content);
        this.md5 = folder ? null : digest("MD5", content);
        this.modified = System.currentTimeMillis();
        this.created = created > 0 ? created : modified;
        this.updated = modified;
        this.properties = copy(properties);
    }

    static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Properties copy(Properties source) {
        PropertiesImpl copy = new PropertiesImpl();
        if (source != null) {
            source.entries().forEach(e -> copy.put(e.getKey(), e.getValue()));
        }
        return copy;
    }

    String name() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The parent folder's path, "" at the repository root. */
    String parentPath() {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    RepoPath repoPath() {
        return new RepoPathImpl(repoKey, path, folder);
    }

    /** A copy of the properties; changes to it are not stored. */
    Properties properties() {
        return copy(properties);
    }

    void setProperties(Properties newProperties) {
        properties = copy(newProperties);
    }

    /** A fresh info object: the mime type comes from the "artifactory.content-type" property or the name. */
    ItemInfo info() {
        if (folder) {
            MutableFolderInfo info = new MutableFolderInfo(repoPath());
            info.setLastModified(modified);
            return info;
        }
        return fileInfo();
    }

    FileInfo fileInfo() {
        FileInfo info = new FileInfo(repoPath());
        info.setSize(content.length);
        info.setLastModified(modified);
        String contentType = properties.getFirst("artifactory.content-type");
        info.setMimeType(contentType != null ? contentType : mimeTypeOf(name()));
        info.getChecksumsInfo().addChecksumInfo(new ChecksumInfo(ChecksumType.sha1, sha1, sha1));
        info.getChecksumsInfo().addChecksumInfo(new ChecksumInfo(ChecksumType.sha256, sha256, sha256));
        info.getChecksumsInfo().addChecksumInfo(new ChecksumInfo(ChecksumType.md5, md5, md5));
        return info;
    }

    static String mimeTypeOf(String name) {
        if (name.endsWith(".json")) {
            return "application/json";
        }
        return name.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    String text() {
        return new String(content, StandardCharsets.UTF_8);
    }

    ResourceStreamHandle handle() {
        return handle(content);
    }

    static ResourceStreamHandle handle(byte[] bytes) {
        InputStream stream = new ByteArrayInputStream(bytes);
        return new ResourceStreamHandle() {
            @Override
            public InputStream getInputStream() {
                return stream;
            }

            @Override
            public void close() {
                // nothing held open
            }
        };
    }
}
