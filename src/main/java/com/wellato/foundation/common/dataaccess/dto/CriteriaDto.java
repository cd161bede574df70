package com.wellato.foundation.common.dataaccess.dto;

/**
 * A condition of a query (a match, an IN list, a range, a join, or a logical group of these) that
 * renders itself as SQL.
 */
public abstract class CriteriaDto {

    /**
     * The SQL of the condition for the given rendering mode (how columns are qualified).
     */
    public abstract String toString(int mode);

    /**
     * The value as an SQL string literal, its single quotes doubled.
     */
    protected static String sqlString(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
