package com.wellato.foundation.common.enums;

/**
 * Filter clauses that take a list of values ("col[in]a,b", "col[between]1,9").
 */
public enum Clause {

    INCRITERIA("in"),
    BETWEEN("between");

    private final String name;

    Clause(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
