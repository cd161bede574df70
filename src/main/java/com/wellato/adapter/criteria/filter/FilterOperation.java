package com.wellato.adapter.criteria.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A function applied to the field of a filter before it is compared, e.g. tolower(Name) or
 * substringof('x', Name). Functions can be nested (tolower(trim(Name))): the inner one is
 * {@link #getFilterOperation()}. The filter key is the field the innermost function reads.
 */
public class FilterOperation {

    private final String operationName;
    private String filterKey;
    private final FilterOperation filterOperation;
    private final List<String> arguments;

    public FilterOperation(String operationName, String filterKey, FilterOperation filterOperation,
            List<String> arguments) {
        this.operationName = operationName;
        this.filterKey = filterKey;
        this.filterOperation = filterOperation;
        this.arguments = arguments == null ? new ArrayList<String>() : new ArrayList<>(arguments);
    }

    /** The function name in lower case, e.g. "tolower". */
    public String getOperationName() {
        return operationName;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    /** The nested function, or null. */
    public FilterOperation getFilterOperation() {
        return filterOperation;
    }

    /** The other (literal) arguments of the function. */
    public List<String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return operationName + "(" + (filterOperation != null ? filterOperation.toString() : filterKey)
                + (arguments.isEmpty() ? "" : "," + arguments) + ")";
    }
}
