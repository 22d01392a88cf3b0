// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

/**
 * A repository as the library sees it: paths are relative to the repository root, C is the work
 * context that gives access to the host.
 */
public interface Repo<C> {

    String getId();

    C getWorkContext();

    boolean exists(String path);

    /** Opens the file content; the caller closes the stream. */
    InputStream read(String path);

    /** Creates or overwrites the file with the stream content. */
    void write(String path, InputStream content);

    /** Deletes a file or a folder with everything under it. */
    boolean delete(String path);

    /** The file at the path, or null when there is none. */
    Artifact artifact(String path);

    Optional<InputStream> artifactStream(String path);

    Iterable<DirectoryItem> children(String path);

    /** Files under the path (at any depth) whose name matches the name pattern ('*' wildcards). */
    Iterable<Artifact> findArtifacts(String path, String name);

    String getAttribute(String path, String key);

    /** The values of one attribute, or all attributes as map entries when the key is null. */
    Set<?> getAttributes(String path, String key);

    void setAttributes(String path, String key, Object... values);

    boolean canRead(String path);

    boolean canWrite(String path);

    boolean canDelete(String path);

    boolean canAnnotate(String path);

    Response download(DownloadContext downloadContext);
}
