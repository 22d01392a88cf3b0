// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.search.property;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A search for items whose properties have the given values, in the given repositories (all when
 * none is given).
 */
@Getter
public class PropertySearchControls {
    private final List<String> selectedRepoForSearch = new ArrayList<>();
    private final List<PropertyCriterion> criteria = new ArrayList<>();
    @Setter
    private boolean limitSearchResults = true;

    public void addRepoToSearch(String repoKey) {
        selectedRepoForSearch.add(repoKey);
    }

    // A fuzzy value matches as a substring, otherwise it must be equal.
    public void put(String key, String value, boolean fuzzy) {
        criteria.add(new PropertyCriterion(key, value, fuzzy));
    }

    public record PropertyCriterion(String key, String value, boolean fuzzy) {
    }
}
