/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * The import, export or table parameters of a function call.
 */
package com.sap.conn.jco;

import java.util.LinkedHashMap;
import java.util.Map;

public class JCoParameterList extends JCoRecord {

    private final Map<String, Object> values = new LinkedHashMap<>();

    JCoParameterList(final String name) {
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

    public JCoMetaData getMetaData() {
        return new JCoMetaData(getName(), values.keySet());
    }

    public JCoFieldIterator getFieldIterator() {
        return new JCoFieldIterator(fieldList());
    }
}
