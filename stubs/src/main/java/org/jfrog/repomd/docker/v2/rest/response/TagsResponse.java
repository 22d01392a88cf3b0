// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the tags list API: {"name":..,"tags":[..]}.
 */
public class TagsResponse {
    public String name;
    public List<String> tags = new ArrayList<>();

    public TagsResponse() {
    }

    public TagsResponse(String name) {
        this.name = name;
    }
}
