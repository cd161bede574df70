package com.wellato.foundation.common.enums;

/**
 * Comparison operators of the query filters, by the SQL text they stand for (STARTSWITH,
 * ENDSWITH and CONTAINS become LIKE patterns when the query is built).
 */
public enum Operators {

    EQUALS("="),
    NOTEQUALS("!="),
    LESSTHAN("<"),
    GREATERTHAN(">"),
    LESSTHANEQUALS("<="),
    GREATHERTHANEQUALS(">="),
    LIKE("LIKE"),
    ISNULL("IS NULL"),
    ISNOTNULL("IS NOT NULL"),
    CONTAINS("CONTAINS"),
    STARTSWITH("STARTSWITH"),
    ENDSWITH("ENDSWITH");

    private final String name;

    Operators(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
