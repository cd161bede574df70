/*
 * Turns a Criteria back into an OData v2 query string, one option per non-empty part, in the fixed
 * order $filter, $orderby, $select, $expand, $top, $skip, joined by "&". Filters are written
 * recursively by filterToString. Function chains such as tolower(Name) are written by
 * operationToString, values by literal, and field names pass through the optional rename map. The
 * text of each option, but not its name, is URL encoded; $top and $skip are plain numbers.
 */
package com.wellato.adapter.util.criteria;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.exception.DataAdapterException;

/**
 * Writes a {@link Criteria} back as OData version 2 query options (the reverse of
 * {@link Odata2CriteriaBuilder}); option values are URL encoded.
 */
public final class CriteriaToStringUtil {

    private CriteriaToStringUtil() {
    }

    /**
     * @param criteria the criteria; null gives an empty string
     * @param fieldMap optional renaming of fields (criteria name to name in the string); null keeps
     *            the names
     */
    public static String criteriaToString(Criteria criteria, Map<String, String> fieldMap) throws DataAdapterException {
        if (criteria == null) {
            return "";
        }
        List<String> options = new ArrayList<>();
        if (!criteria.getFilters().isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (IFilter filter : criteria.getFilters()) {
                // With more than one top-level filter, each composite is wrapped in parentheses,
                // so an "or" inside one is not absorbed by the "and" that joins them; a lone
                // composite is written bare.
                parts.add(filterToString(filter, fieldMap, criteria.getFilters().size() > 1));
            }
            // E.g. a single filter Name eq 'x' gives $filter=Name%20eq%20%27x%27.
            options.add("$filter=" + encode(StringUtils.join(parts, " and ")));
        }
        if (!criteria.getOrderByFields().isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (ColumnOrder order : criteria.getOrderByFields()) {
                // Every field gets an explicit direction, e.g. Name descending gives "Name desc".
                parts.add(map(order.getColumnName(), fieldMap) + (order.isAscending() ? " asc" : " desc"));
            }
            options.add("$orderby=" + encode(StringUtils.join(parts, ",")));
        }
        if (!criteria.getSelectFields().isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (String field : criteria.getSelectFields()) {
                parts.add(map(field, fieldMap));
            }
            options.add("$select=" + encode(StringUtils.join(parts, ",")));
        }
        List<String> expandPaths = new ArrayList<>();
        // The root node's own data is never written; only paths below it count.
        collectExpandPaths(criteria.getExpandTree(), "", expandPaths);
        if (!expandPaths.isEmpty()) {
            options.add("$expand=" + encode(StringUtils.join(expandPaths, ",")));
        }
        if (criteria.getTop() != null) {
            options.add("$top=" + criteria.getTop());
        }
        if (criteria.getSkip() != null) {
            options.add("$skip=" + criteria.getSkip());
        }
        return StringUtils.join(options, "&");
    }

    private static void collectExpandPaths(TreeNode<String> node, String prefix, List<String> paths) {
        if (node == null) {
            return;
        }
        for (TreeNode<String> child : node.getChildren()) {
            String path = prefix.isEmpty() ? child.getData() : prefix + "/" + child.getData();
            // Only leaf paths are emitted, because a leaf path already names its ancestors: the
            // tree Orders→Items plus Customer gives "Orders/Items,Customer".
            if (child.getChildren().isEmpty()) {
                paths.add(path);
            } else {
                collectExpandPaths(child, path, paths);
            }
        }
    }

    private static String filterToString(IFilter filter, Map<String, String> fieldMap, boolean wrap)
            throws DataAdapterException {
        if (filter instanceof CompositeFilter) {
            CompositeFilter composite = (CompositeFilter) filter;
            List<String> parts = new ArrayList<>();
            for (IFilter child : composite.getFilters()) {
                parts.add(filterToString(child, fieldMap, true));
            }
            // The operator enum name is lower-cased, so AND joins the parts with " and ".
            String joined = StringUtils.join(parts, " " + composite.getOperator().name().toLowerCase() + " ");
            return wrap ? "(" + joined + ")" : joined;
        }
        // Only Filter and CompositeFilter can be written; any other IFilter aborts the whole
        // conversion.
        if (!(filter instanceof Filter)) {
            throw new DataAdapterException("Unsupported filter " + filter);
        }
        Filter single = (Filter) filter;
        // When the filter carries a function chain, that chain replaces the bare field, e.g.
        // tolower(Name) eq 'x'.
        String field = single.getFilterOperator() != null ? operationToString(single.getFilterOperator(), fieldMap)
                : map(single.getFilterKey(), fieldMap);
        String value = literal(single.getFilterValue());
        switch (single.getFilterType()) {
            case CONTAINS:
                // substringof takes the value first and the field second; the parser swaps the two
                // back for this name.
                return "substringof(" + value + "," + field + ")";
            case STARTS_WITH:
                return "startswith(" + field + "," + value + ")";
            case ENDS_WITH:
                return "endswith(" + field + "," + value + ")";
            default:
                // Comparison types use their OData name, e.g. "Price gt 10".
                return field + " " + single.getFilterType().getOdataName() + " " + value;
        }
    }

    private static String operationToString(FilterOperation operation, Map<String, String> fieldMap) {
        StringBuilder sb = new StringBuilder(operation.getOperationName()).append('(');
        sb.append(operation.getFilterOperation() != null ? operationToString(operation.getFilterOperation(), fieldMap)
                : map(operation.getFilterKey(), fieldMap));
        for (String arg : operation.getArguments()) {
            // Extra function arguments are written as literals, e.g. substring(Name,1).
            sb.append(',').append(literal(arg));
        }
        return sb.append(')').toString();
    }

    /** Numbers and booleans are written as they are, everything else quoted. */
    private static String literal(String value) {
        if (value == null) {
            return "null";
        }
        // "10", "-1.5", "true" and "false" stay bare; anything else is quoted with inner quotes
        // doubled, e.g. O'Neil gives 'O''Neil'. A text value that looks numeric, such as "10", is
        // therefore written unquoted.
        if (value.matches("-?[0-9]+(\\.[0-9]+)?") || "true".equals(value) || "false".equals(value)) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    private static String map(String field, Map<String, String> fieldMap) {
        // Fields missing from the map keep their own name.
        if (fieldMap != null && fieldMap.containsKey(field)) {
            return fieldMap.get(field);
        }
        return field;
    }

    private static String encode(String text) throws DataAdapterException {
        try {
            // URLEncoder writes spaces as "+", and a real plus sign has already become %2B, so
            // this replace only turns spaces into %20, e.g. "a b" gives a%20b.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new DataAdapterException("UTF-8 not supported", e);
        }
    }
}
