// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.search.property;

import lombok.Value;
import org.talleto.fs.ItemInfo;

@Value
public class PropertySearchResult {
    ItemInfo itemInfo;
}
