// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.search;

import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;

public interface SearchService {

    ItemSearchResults<PropertySearchResult> searchProperty(PropertySearchControls controls);
}
