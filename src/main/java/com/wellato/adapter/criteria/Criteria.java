package com.wellato.adapter.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * What a read asks for: conditions (all of which must hold), sort order, the fields to return
 * (none = all), the related entities to return with each record ($expand tree) and an optional
 * limit and offset.
 */
public class Criteria {

    private final List<IFilter> filters = new ArrayList<>();
    private final List<ColumnOrder> orderByFields = new ArrayList<>();
    private final List<String> selectFields = new ArrayList<>();
    private TreeNode<String> expandTree = new ExpandTreeNode(ExpandTreeNode.ROOT);
    private Long top;
    private Long skip;

    public void addFilter(IFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /** The conditions, joined by and (live list). */
    public List<IFilter> getFilters() {
        return filters;
    }

    public void addOrderByField(String columnName, boolean ascending) {
        orderByFields.add(new ColumnOrder(columnName, ascending));
    }

    public List<ColumnOrder> getOrderByFields() {
        return orderByFields;
    }

    public void addSelectField(String field) {
        if (field != null && !selectFields.contains(field)) {
            selectFields.add(field);
        }
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public TreeNode<String> getExpandTree() {
        return expandTree;
    }

    public void setExpandTree(TreeNode<String> expandTree) {
        this.expandTree = expandTree == null ? new ExpandTreeNode(ExpandTreeNode.ROOT) : expandTree;
    }

    public Long getTop() {
        return top;
    }

    public void setTop(Long top) {
        this.top = top;
    }

    public Long getSkip() {
        return skip;
    }

    public void setSkip(Long skip) {
        this.skip = skip;
    }

    /**
     * The value of the first equality condition on the given field, searched through and/or
     * groups too; null when there is none.
     */
    public String getFilterValueByKey(String key) {
        return findValue(filters.toArray(new IFilter[0]), key);
    }

    private static String findValue(IFilter[] candidates, String key) {
        for (IFilter filter : candidates) {
            if (filter instanceof Filter) {
                Filter single = (Filter) filter;
                if (single.getFilterOperator() == null && single.getFilterType() == Filter.FilterType.EQUAL
                        && single.getFilterKey() != null && single.getFilterKey().equals(key)) {
                    return single.getFilterValue();
                }
            } else if (filter instanceof CompositeFilter) {
                String value = findValue(((CompositeFilter) filter).getFilters(), key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Criteria[filters=" + filters + ", orderBy=" + orderByFields + ", select=" + selectFields
                + ", expand=" + expandTree + ", top=" + top + ", skip=" + skip + "]";
    }
}
