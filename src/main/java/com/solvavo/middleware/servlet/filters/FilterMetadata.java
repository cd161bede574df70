package com.solvavo.middleware.servlet.filters;

import javax.servlet.Filter;

/**
 * A filter instance found by the annotation scan together with its {@link IntegrationCustomFilter}
 * annotation, which holds its order and mapping.
 */
public class FilterMetadata {

    private final Filter filter;
    private final IntegrationCustomFilter filterAnnotation;

    public FilterMetadata(Filter filter, IntegrationCustomFilter filterAnnotation) {
        this.filter = filter;
        this.filterAnnotation = filterAnnotation;
    }

    public Filter getFilter() {
        return filter;
    }

    public IntegrationCustomFilter getFilterAnnotation() {
        return filterAnnotation;
    }

    @Override
    public String toString() {
        return filter.getClass().getName() + "(order " + filterAnnotation.filterOrder() + ")";
    }
}
