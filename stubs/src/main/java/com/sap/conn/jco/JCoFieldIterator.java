/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * Walks the fields of a record in their order.
 */
package com.sap.conn.jco;

import java.util.List;

public class JCoFieldIterator {

    private final List<JCoField> fields;
    private int next;

    JCoFieldIterator(final List<JCoField> fields) {
        this.fields = fields;
    }

    public boolean hasNextField() {
        return next < fields.size();
    }

    public JCoField nextField() {
        if (!hasNextField()) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "NO_MORE_FIELDS",
                    "No more fields");
        }
        return fields.get(next++);
    }
}
