/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * The description of a record: its name and the names of the fields it has.
 */
package com.sap.conn.jco;

import java.util.Collection;

public final class JCoMetaData {

    private final String name;
    private final Collection<String> fieldNames;

    JCoMetaData(final String name, final Collection<String> fieldNames) {
        this.name = name;
        this.fieldNames = fieldNames;
    }

    public String getName() {
        return name;
    }

    public boolean hasField(final String fieldName) {
        return fieldNames.contains(fieldName);
    }
}
