package com.wellato.middleware.dbcommons.dao;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Checks table and schema names that come from settings before they go into SQL text (values
 * always go in as parameters; names cannot).
 */
final class SqlNames {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)?");

    private SqlNames() {
    }

    /**
     * @throws SQLException when the name is not a plain or schema-qualified SQL name
     */
    static String checked(String name) throws SQLException {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new SQLException("Not a valid table or schema name: " + name);
        }
        return name;
    }
}
