// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.api;

/**
 * A part of a query filter: a criterion or a clause that groups criteria.
 */
public interface AqlApiElement {
}
