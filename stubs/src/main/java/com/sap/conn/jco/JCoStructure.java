/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * A structure: one set of named fields.
 */
package com.sap.conn.jco;

import java.util.LinkedHashMap;
import java.util.Map;

public class JCoStructure extends JCoRecord {

    private final Map<String, Object> values = new LinkedHashMap<>();

    JCoStructure(final String name) {
        super(name);
    }

    @Override
    Map<String, Object> currentValues() {
        return values;
    }

    @Override
    Iterable<String> fieldNames() {
        return values.keySet();
    }

    public JCoRecordFieldIterator getRecordFieldIterator() {
        return new JCoRecordFieldIterator(fieldList());
    }
}
