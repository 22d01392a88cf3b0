// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.api.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.model.AqlComparatorEnum;

/**
 * A query: a filter (criteria nested in and/or clauses), the fields to include in the result rows,
 * sort fields, a limit and the distinct flag. Everything stays inspectable, so a query service can
 * evaluate it.
 *
 * @param <T> the query type itself (the fluent methods return it)
 * @param <R> the row type of the results
 */
@Getter
public abstract class AqlBase<T extends AqlBase<T, R>, R> {
    // The domain queried, e.g. "items".
    private final String domain;
    // When false, result rows carry only the included fields.
    private final boolean includeDefaultFields;
    private AqlApiElement filter;
    private final List<Field> includes = new ArrayList<>();
    private final List<Field> sortFields = new ArrayList<>();
    private boolean ascending = true;
    private boolean distinct = true;
    // Null means no limit.
    private Long limit;

    protected AqlBase(String domain, boolean includeDefaultFields) {
        this.domain = domain;
        this.includeDefaultFields = includeDefaultFields;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    // The element is kept as given: clauses appended to later still count.
    public T filter(AqlApiElement filter) {
        this.filter = filter;
        return self();
    }

    public T include(Field... fields) {
        includes.addAll(Arrays.asList(fields));
        return self();
    }

    public T addSortElement(Field field) {
        sortFields.add(field);
        return self();
    }

    public T asc() {
        ascending = true;
        return self();
    }

    public T distinct(boolean distinct) {
        this.distinct = distinct;
        return self();
    }

    public T limit(long limit) {
        this.limit = limit;
        return self();
    }

    public static <T> AndClause<T> and(AqlApiElement... elements) {
        return new AndClause<>(elements);
    }

    public static <T> OrClause<T> or(AqlApiElement... elements) {
        return new OrClause<>(elements);
    }

    public static <T> PropertyResultFilter<T> propertyResultFilter(AqlApiElement... elements) {
        return new PropertyResultFilter<>(elements);
    }

    /**
     * The query as AQL-like text, nested clauses indented by the given number of spaces per level.
     */
    public String toNative(int indent) {
        StringBuilder text = new StringBuilder(domain).append(".find(");
        text.append(filter == null ? "{}" : render(filter, indent, 1)).append(")");
        if (!includes.isEmpty()) {
            text.append(".include(").append(includes.stream().map(f -> '"' + f.getName() + '"')
                    .collect(Collectors.joining(","))).append(")");
        }
        if (!sortFields.isEmpty()) {
            text.append(".sort({\"").append(ascending ? "asc" : "desc").append("\":[")
                    .append(sortFields.stream().map(f -> '"' + f.getName() + '"').collect(Collectors.joining(",")))
                    .append("]})");
        }
        if (limit != null) {
            text.append(".limit(").append(limit).append(")");
        }
        return text.append(".distinct(").append(distinct).append(")").toString();
    }

    private static String render(AqlApiElement element, int indent, int depth) {
        if (element instanceof Clause clause) {
            String pad = "\n" + " ".repeat(indent * depth);
            return "{\"" + clause.getOperator() + "\":[" + clause.getElements().stream()
                    .map(e -> pad + render(e, indent, depth + 1)).collect(Collectors.joining(",")) + "]}";
        }
        return element.toString();
    }

    /**
     * A domain field, used in criteria, includes and sorting. Item fields: repo, path, name, type (a type
     * signature), modified (epoch millis), sha256; "property.key" and "property.value" stand for any of
     * the item's properties.
     */
    @Getter
    public static class Field {
        private final String name;

        public Field(String name) {
            this.name = name;
        }

        public Criterion equal(String value) {
            return new Criterion(name, AqlComparatorEnum.equals, value);
        }

        public Criterion matches(String pattern) {
            return new Criterion(name, AqlComparatorEnum.matches, pattern);
        }

        public Criterion lessEquals(long value) {
            return new Criterion(name, AqlComparatorEnum.lessEquals, value);
        }
    }

    /** A field compared with a value. */
    public record Criterion(String field, AqlComparatorEnum comparator, Object value) implements AqlApiElement {
        @Override
        public String toString() {
            return "{\"" + field + "\":{\"" + comparator + "\":\"" + value + "\"}}";
        }
    }

    /**
     * The item has a property with the key whose value compares with the value; for notMatches, the item
     * has no such value (notMatches "*": the item lacks the property).
     */
    public record PropertyCriterion(String key, AqlComparatorEnum comparator, String value) implements AqlApiElement {
        @Override
        public String toString() {
            return "{\"@" + key + "\":{\"" + comparator + "\":\"" + value + "\"}}";
        }
    }

    /** Elements grouped under one operator. */
    @Getter
    public abstract static class Clause implements AqlApiElement {
        private final String operator;
        private final List<AqlApiElement> elements = new ArrayList<>();

        Clause(String operator, AqlApiElement... elements) {
            this.operator = operator;
            this.elements.addAll(Arrays.asList(elements));
        }

        public void append(AqlApiElement element) {
            elements.add(element);
        }
    }

    /** All elements hold. */
    public static class AndClause<T> extends Clause {
        AndClause(AqlApiElement... elements) {
            super("and", elements);
        }
    }

    /** At least one element holds. */
    public static class OrClause<T> extends Clause {
        OrClause(AqlApiElement... elements) {
            super("or", elements);
        }
    }

    /**
     * Does not filter items: limits the properties carried by the result rows to those that meet all
     * the elements.
     */
    public static class PropertyResultFilter<T> extends Clause {
        PropertyResultFilter(AqlApiElement... elements) {
            super("propertyResultFilter", elements);
        }
    }
}
