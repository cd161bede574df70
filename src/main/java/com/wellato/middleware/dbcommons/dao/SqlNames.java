package com.wellato.middleware.dbcommons.dao;

import java.util.regex.Pattern;

/**
 * Checks table and schema names that come from settings before they go into SQL text (values
 * always go in as parameters; names cannot).
 */
final class SqlNames {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)?");

    private SqlNames() {
    }

    static String checked(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Not a valid table or schema name: " + name);
        }
        return name;
    }
}
