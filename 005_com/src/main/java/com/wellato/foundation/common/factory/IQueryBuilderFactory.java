/*
 * Hands out one StringParserQueryBuilder, typed as IQueryBuilder, created on the first call to
 * getiQueryBuilder and returned again by every later call.
 */
package com.wellato.foundation.common.factory;

import com.wellato.foundation.common.query.IQueryBuilder;
import com.wellato.foundation.common.query.StringParserQueryBuilder;

/**
 * Provides a lazily created, shared {@link IQueryBuilder} instance
 */
public class IQueryBuilderFactory {
    private static IQueryBuilder iQueryBuilder;

    public static IQueryBuilder getiQueryBuilder() {
        if (iQueryBuilder == null) {
            iQueryBuilder = new StringParserQueryBuilder();
        }
        return iQueryBuilder;
    }
}
