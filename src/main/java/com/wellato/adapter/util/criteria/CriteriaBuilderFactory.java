package com.wellato.adapter.util.criteria;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * Creates the {@link CriteriaBuilder} for a query string. Query strings are OData (version 2)
 * system query options, e.g. "$filter=Name eq 'x'&$orderby=Name desc&$top=10".
 */
public final class CriteriaBuilderFactory {

    private CriteriaBuilderFactory() {
    }

    public static CriteriaBuilder create(String queryString) throws DataAdapterException {
        return new Odata2CriteriaBuilder(queryString);
    }
}
