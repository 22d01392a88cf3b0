// Stand-in for the host: the AQL service, evaluating item queries over the in-memory store.
package org.talleto.host.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.md.Properties;

/**
 * Item fields: repo, path (the parent folder, "." at the root), name, type ("file", "folder"; "any" matches both),
 * modified (epoch millis), sha256, and property.key / property.value (any of the item's properties). A filter
 * without a type criterion finds files only. When the query includes a property field the rows are AqlProperty
 * rows, one per property (limited by the property result filter, which does not filter the items).
 */
@Component
public class HostAqlService implements AqlService {
    private static final List<String> ITEM_FIELDS = List.of("repo", "path", "name", "type", "sha256", "modified");

    @Autowired
    private HostRepositoryService repositoryService;

    @Override
    public <R> AqlEagerResult<R> executeQueryEager(AqlBase<?, R> query) {
        return new AqlEagerResult<>(rows(query));
    }

    @Override
    public <R> AqlLazyResult<R> executeQueryLazy(AqlBase<?, R> query) {
        return new AqlLazyResult<>(rows(query).stream());
    }

    @SuppressWarnings("unchecked")
    private <R> List<R> rows(AqlBase<?, R> query) {
        AqlApiElement filter = query.getFilter();
        boolean anyType = mentionsType(filter);
        List<StoredNode> nodes = repositoryService.allNodes()
                .filter(n -> anyType || !n.folder)
                .filter(n -> filter == null || matches(filter, n))
                .collect(Collectors.toCollection(ArrayList::new));
        Comparator<StoredNode> order = null;
        for (AqlBase.Field field : query.getSortFields()) {
            Comparator<StoredNode> next = Comparator.comparing(n -> (Comparable<Object>) value(field.getName(), n),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            nodes.sort(query.isAscending() ? order : order.reversed());
        }
        Set<String> included = query.getIncludes().stream().map(AqlBase.Field::getName).collect(Collectors.toSet());
        Set<String> fields = query.isIncludeDefaultFields() ? Set.copyOf(ITEM_FIELDS) : included;
        boolean withProperties = included.contains("property.key") || included.contains("property.value");
        List<AqlBase.Criterion> propertyFilter = new ArrayList<>();
        collectResultFilter(filter, propertyFilter);
        List<AqlItem> rows = new ArrayList<>();
        for (StoredNode node : nodes) {
            if (!withProperties) {
                rows.add(fill(new AqlItem(), node, fields));
                continue;
            }
            List<Map.Entry<String, String>> entries = node.properties().entries().stream()
                    .filter(e -> propertyFilter.stream().allMatch(c -> compare(c.comparator(),
                            "property.key".equals(c.field()) ? e.getKey() : e.getValue(), c.value())))
                    .toList();
            if (entries.isEmpty() && propertyFilter.isEmpty()) {
                rows.add(fill(new AqlProperty(), node, fields));
            }
            for (Map.Entry<String, String> entry : entries) {
                AqlProperty row = fill(new AqlProperty(), node, fields);
                row.setValue(included.contains("property.value") ? entry.getValue() : null);
                rows.add(row);
            }
        }
        List<AqlItem> result = query.isDistinct() ? new ArrayList<>(new LinkedHashSet<>(rows)) : rows;
        if (query.getLimit() != null && result.size() > query.getLimit()) {
            result = result.subList(0, query.getLimit().intValue());
        }
        return (List<R>) List.copyOf(result);
    }

    private static <T extends AqlItem> T fill(T row, StoredNode node, Set<String> fields) {
        if (fields.contains("repo")) {
            row.setRepo(node.repoKey);
        }
        if (fields.contains("path")) {
            row.setPath(aqlPath(node));
        }
        if (fields.contains("name")) {
            row.setName(node.name());
        }
        if (fields.contains("type")) {
            row.setType(node.folder ? AqlItemTypeEnum.folder : AqlItemTypeEnum.file);
        }
        if (fields.contains("sha256")) {
            row.setSha2(node.sha256);
        }
        if (fields.contains("modified")) {
            row.setModified(new Date(node.modified));
        }
        return row;
    }

    private static String aqlPath(StoredNode node) {
        return node.parentPath().isEmpty() ? "." : node.parentPath();
    }

    private static Object value(String field, StoredNode node) {
        return switch (field) {
            case "repo" -> node.repoKey;
            case "path" -> aqlPath(node);
            case "name" -> node.name();
            case "type" -> node.folder ? "folder" : "file";
            case "sha256" -> node.sha256;
            case "modified" -> node.modified;
            default -> throw new IllegalArgumentException("Unknown AQL item field '" + field + "'");
        };
    }

    private static boolean mentionsType(AqlApiElement element) {
        return element instanceof AqlBase.Criterion c ? "type".equals(c.field())
                : element instanceof AqlBase.Clause clause && clause.getElements().stream()
                .anyMatch(HostAqlService::mentionsType);
    }

    private static void collectResultFilter(AqlApiElement element, List<AqlBase.Criterion> criteria) {
        if (element instanceof AqlBase.PropertyResultFilter<?> resultFilter) {
            resultFilter.getElements().stream().filter(AqlBase.Criterion.class::isInstance)
                    .map(AqlBase.Criterion.class::cast).forEach(criteria::add);
        } else if (element instanceof AqlBase.Clause clause) {
            clause.getElements().forEach(e -> collectResultFilter(e, criteria));
        }
    }

    private boolean matches(AqlApiElement element, StoredNode node) {
        return switch (element) {
            case AqlBase.PropertyResultFilter<?> ignored -> true;
            case AqlBase.AndClause<?> and -> and.getElements().stream().allMatch(e -> matches(e, node));
            case AqlBase.OrClause<?> or -> or.getElements().isEmpty()
                    || or.getElements().stream().anyMatch(e -> matches(e, node));
            case AqlBase.Criterion c when c.field().startsWith("property.") -> node.properties().entries().stream()
                    .anyMatch(e -> compare(c.comparator(), "property.key".equals(c.field()) ? e.getKey()
                            : e.getValue(), c.value()));
            case AqlBase.Criterion c when "type".equals(c.field()) && AqlItemTypeEnum.any.signature.equals(c.value())
                    -> true;
            case AqlBase.Criterion c -> compare(c.comparator(), value(c.field(), node), c.value());
            case AqlBase.PropertyCriterion p -> matchesProperty(p, node.properties());
            default -> throw new IllegalArgumentException("Unsupported AQL element " + element);
        };
    }

    /** notMatches: the item has no value of the key matching the pattern; otherwise some value compares. */
    private static boolean matchesProperty(AqlBase.PropertyCriterion criterion, Properties properties) {
        Set<String> values = properties.get(criterion.key());
        if (criterion.comparator() == AqlComparatorEnum.notMatches) {
            return values.stream().noneMatch(v -> wildcard(criterion.value()).matcher(v).matches());
        }
        return values.stream().anyMatch(v -> compare(criterion.comparator(), v, criterion.value()));
    }

    private static boolean compare(AqlComparatorEnum comparator, Object actual, Object expected) {
        return switch (comparator) {
            case equals -> actual != null && String.valueOf(actual).equals(String.valueOf(expected));
            case matches -> actual != null && wildcard(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
            case notMatches -> actual == null
                    || !wildcard(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
            case lessEquals -> actual instanceof Number number
                    && number.longValue() <= Long.parseLong(String.valueOf(expected));
        };
    }

    /** '*' stands for any characters ('/' included), '?' for one. */
    static Pattern wildcard(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
