package com.wellato.adapter.criteria;

import com.wellato.adapter.criteria.filter.FilterOperation;

/**
 * A single comparison of a field (optionally passed through a function) with a value.
 */
public class Filter implements IFilter {

    /** The comparison. */
    public enum FilterType {
        EQUAL("eq"),
        NOT_EQUAL("ne"),
        GREATER_THAN("gt"),
        GREATER_THAN_EQUAL("ge"),
        LESS_THAN("lt"),
        LESS_THAN_EQUAL("le"),
        /** The field contains the value. */
        CONTAINS("substringof"),
        STARTS_WITH("startswith"),
        ENDS_WITH("endswith");

        private final String odataName;

        FilterType(String odataName) {
            this.odataName = odataName;
        }

        public String getOdataName() {
            return odataName;
        }

        /** The type for an OData operator or function name (ignoring case), or null. */
        public static FilterType fromOdataName(String name) {
            for (FilterType type : values()) {
                if (type.odataName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            if ("contains".equalsIgnoreCase(name)) {
                return CONTAINS;
            }
            return null;
        }
    }

    private final String filterKey;
    private final String filterValue;
    private final FilterType filterType;
    private final FilterOperation filterOperator;

    public Filter(String filterKey, String filterValue, FilterType filterType) {
        this(filterKey, filterValue, filterType, null);
    }

    public Filter(String filterKey, String filterValue, FilterType filterType, FilterOperation filterOperator) {
        this.filterKey = filterKey;
        this.filterValue = filterValue;
        this.filterType = filterType;
        this.filterOperator = filterOperator;
    }

    public String getFilterKey() {
        return filterKey;
    }

    /** The value compared with; null stands for the OData literal null. */
    public String getFilterValue() {
        return filterValue;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    /** The function applied to the field first, or null. */
    public FilterOperation getFilterOperator() {
        return filterOperator;
    }

    @Override
    public String toString() {
        return (filterOperator != null ? filterOperator.toString() : filterKey) + " " + filterType + " " + filterValue;
    }
}
