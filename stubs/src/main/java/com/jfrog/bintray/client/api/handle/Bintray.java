// Stand-in for the maker's Docker library: only the members the addon calls.
package com.jfrog.bintray.client.api.handle;

import com.jfrog.bintray.client.api.BintrayCallException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Bintray client whose server is in memory: content put (or uploaded with PATCH + PUT) under a
 * path can be got and headed back. Paths are "docker/<subject>/<repo>/v1|v2/..."; only the given
 * "subject/repo" repositories exist, calls into any other one answer 404.
 */
public class Bintray implements Closeable {
    private static final Pattern REPO = Pattern.compile("^docker/([^/]+/[^/]+)/v[12](/.*)?$");
    private static final Pattern PING = Pattern.compile("^docker/[^/]+/[^/]+/(v2|v1/_ping)/?$");
    private static final String UPLOADS = "/blobs/uploads/";

    private final Map<String, byte[]> store;
    private final Set<String> repositories;
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();

    /**
     * @param store        path to content; clients sharing it see one server
     * @param repositories the existing "subject/repo" names
     */
    public Bintray(Map<String, byte[]> store, Collection<String> repositories) {
        this.store = store;
        this.repositories = Set.copyOf(repositories);
    }

    public byte[] get(String url, Map<String, String> headers) throws BintrayCallException {
        String path = checkRepo(url);
        if (PING.matcher(path).matches()) {
            return new byte[0];
        }
        byte[] content = store.get(path);
        if (content == null) {
            throw new BintrayCallException(404, "Not found: " + path);
        }
        return content;
    }

    public void head(String url, Map<String, String> headers) throws BintrayCallException {
        get(url, headers);
    }

    /**
     * Stores the content under the path; on a blob upload path it completes the upload begun with
     * PATCH and stores the blob under ".../blobs/<digest>" after checking the digest.
     */
    public void put(String url, Map<String, String> headers, InputStream content) throws BintrayCallException {
        String path = checkRepo(url);
        byte[] body = read(content);
        int uploadsAt = path.indexOf(UPLOADS);
        if (uploadsAt < 0) {
            store.put(path, body);
            return;
        }
        String digest = queryParam(url, "digest");
        if (digest == null) {
            throw new BintrayCallException(400, "Missing digest for upload " + path);
        }
        ByteArrayOutputStream upload = uploads.remove(path);
        if (upload == null) {
            upload = new ByteArrayOutputStream();
        }
        upload.writeBytes(body);
        byte[] blob = upload.toByteArray();
        verifyDigest(digest, blob);
        store.put(path.substring(0, uploadsAt) + "/blobs/" + digest, blob);
    }

    /**
     * Appends a chunk to an upload in progress.
     */
    public void patch(String url, Map<String, String> headers, InputStream content) throws BintrayCallException {
        String path = checkRepo(url);
        if (!path.contains(UPLOADS)) {
            throw new BintrayCallException(405, "PATCH is only allowed on blob uploads: " + path);
        }
        byte[] body = read(content);
        uploads.computeIfAbsent(path, k -> new ByteArrayOutputStream()).writeBytes(body);
    }

    @Override
    public void close() {
        uploads.clear();
    }

    private String checkRepo(String url) throws BintrayCallException {
        String path = stripQuery(url);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Matcher m = REPO.matcher(path);
        if (!m.matches() || !repositories.contains(m.group(1))) {
            throw new BintrayCallException(404, "No such repository for " + path);
        }
        return path;
    }

    private static String stripQuery(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    private static String queryParam(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void verifyDigest(String digest, byte[] blob) throws BintrayCallException {
        int colon = digest.indexOf(':');
        if (colon < 0 || !"sha256".equals(digest.substring(0, colon))) {
            throw new BintrayCallException(400, "Unsupported digest " + digest);
        }
        try {
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(blob));
            if (!actual.equals(digest.substring(colon + 1))) {
                throw new BintrayCallException(400, "Digest mismatch: expected " + digest + " got sha256:" + actual);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws BintrayCallException {
        try {
            return in == null ? new byte[0] : in.readAllBytes();
        } catch (IOException e) {
            throw new BintrayCallException(e);
        }
    }
}
