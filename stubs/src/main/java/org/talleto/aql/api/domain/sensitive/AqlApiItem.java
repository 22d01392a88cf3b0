// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.api.domain.sensitive;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.rows.AqlItem;

/**
 * A query on items (files and folders).
 */
public class AqlApiItem extends AqlBase<AqlApiItem, AqlItem> {

    private AqlApiItem(boolean includeDefaultFields) {
        super("items", includeDefaultFields);
    }

    public static AqlApiItem create() {
        return new AqlApiItem(true);
    }

    // Result rows carry only the fields the query includes.
    public static AqlApiItem createWithEmptyResults() {
        return new AqlApiItem(false);
    }

    public static Field repo() {
        return new Field("repo");
    }

    public static Field path() {
        return new Field("path");
    }

    public static Field name() {
        return new Field("name");
    }

    public static Field type() {
        return new Field("type");
    }

    public static Field modified() {
        return new Field("modified");
    }

    public static Field sha2() {
        return new Field("sha256");
    }

    public static PropertyFields property() {
        return new PropertyFields();
    }

    /** The item's properties. */
    public static class PropertyFields {

        public PropertyCriterion property(String key, AqlComparatorEnum comparator, String value) {
            return new PropertyCriterion(key, comparator, value);
        }

        public Field key() {
            return new Field("property.key");
        }

        public Field value() {
            return new Field("property.value");
        }
    }
}
