/*
 * Holds one column of a sort order and its direction as fixed values; Criteria.addOrderByField
 * builds these.
 */
package com.wellato.adapter.criteria;

/**
 * One column of the sort order of a query.
 */
public class ColumnOrder {

    private final String columnName;
    private final boolean ascending;

    public ColumnOrder(String columnName, boolean ascending) {
        this.columnName = columnName;
        this.ascending = ascending;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String toString() {
        // For example ("Name", false) prints "Name desc", the form Criteria.toString shows.
        return columnName + (ascending ? " asc" : " desc");
    }
}
