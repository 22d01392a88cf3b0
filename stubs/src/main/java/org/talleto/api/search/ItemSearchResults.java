// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.search;

import java.util.List;

import lombok.Value;

@Value
public class ItemSearchResults<T> {
    List<T> results;
}
