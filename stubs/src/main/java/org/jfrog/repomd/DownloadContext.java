// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd;

import jakarta.ws.rs.core.HttpHeaders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * A download of a repository-relative path, with the headers of the request that asked for it.
 */
public class DownloadContext {
    @Getter
    private final String path;
    private final HttpHeaders httpHeaders;

    public DownloadContext(String path, HttpHeaders httpHeaders) {
        this.path = path;
        this.httpHeaders = httpHeaders;
    }

    /**
     * The first value of every request header; empty when there are no headers.
     */
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        if (httpHeaders != null && httpHeaders.getRequestHeaders() != null) {
            for (Map.Entry<String, List<String>> header : httpHeaders.getRequestHeaders().entrySet()) {
                if (header.getValue() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
        }
        return headers;
    }
}
