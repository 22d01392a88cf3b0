// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.result;

import java.util.List;

import lombok.Getter;

@Getter
public class AqlEagerResult<T> {
    private final List<T> results;

    public AqlEagerResult(List<T> results) {
        this.results = List.copyOf(results);
    }

    public int getSize() {
        return results.size();
    }
}
