/*
 * Groups conditions under one AND or OR operator. The array is cloned both on the way in and on
 * the way out, so callers cannot change a group after building it. Criteria.getFilterValueByKey
 * searches inside these groups.
 */
package com.wellato.adapter.criteria;

import java.util.Arrays;

/**
 * Conditions joined by a logical operator.
 */
public class CompositeFilter implements IFilter {

    /** How the conditions are joined. */
    public enum LogicalOperator {
        AND,
        OR
    }

    private final LogicalOperator operator;
    private final IFilter[] filters;

    public CompositeFilter(LogicalOperator operator, IFilter... filters) {
        this.operator = operator;
        // A null varargs array becomes an empty group, so getFilters and toString never see null.
        this.filters = filters == null ? new IFilter[0] : filters.clone();
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public IFilter[] getFilters() {
        return filters.clone();
    }

    @Override
    public String toString() {
        return "(" + operator + " " + Arrays.toString(filters) + ")";
    }
}
