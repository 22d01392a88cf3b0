// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.result.rows;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.talleto.aql.model.AqlItemTypeEnum;

/**
 * An item row. Fields a query did not include stay null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AqlItem {
    private String repo;
    private String path;
    private String name;
    private AqlItemTypeEnum type;
    private String sha2;
    private Date modified;
}
