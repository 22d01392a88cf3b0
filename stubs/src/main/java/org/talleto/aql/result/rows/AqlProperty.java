// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.result.rows;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An item row that also carries one of the item's property values (when a query includes them).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AqlProperty extends AqlItem {
    private String value;
}
