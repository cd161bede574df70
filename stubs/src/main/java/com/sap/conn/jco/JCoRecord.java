/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * The common part of parameter lists, structures and tables: named fields holding a simple value, a
 * structure or a table. There is no SAP repository to describe the fields, so a field comes into being
 * when it is first set (or its structure or table is first asked for), and keeps the order it came in.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JCoRecord {

    private final String name;

    JCoRecord(final String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /** The field values the record works on now (for a table, those of the current row). */
    abstract Map<String, Object> currentValues();

    /** Notes that a field exists (a table keeps its columns across rows). */
    void fieldAdded(final String fieldName) {
    }

    /** The field names in order (for a table, its columns). */
    abstract Iterable<String> fieldNames();

    public void setValue(final String fieldName, final Object value) {
        final Map<String, Object> values = currentValues();
        final Object old = values.get(fieldName);
        if (old instanceof JCoRecord) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "CONVERSION_ERROR",
                    "Field " + fieldName + " of " + name + " is a structure or table, not a simple value");
        }
        values.put(fieldName, value);
        fieldAdded(fieldName);
    }

    /** The field's value, or null when it is not set. */
    public Object getValue(final String fieldName) {
        return currentValues().get(fieldName);
    }

    /** The structure in this field, made empty on first use. */
    public JCoStructure getStructure(final String fieldName) {
        return nested(fieldName, JCoStructure.class);
    }

    /** The table in this field, made empty on first use. */
    public JCoTable getTable(final String fieldName) {
        return nested(fieldName, JCoTable.class);
    }

    List<JCoField> fieldList() {
        final Map<String, Object> values = currentValues();
        final List<JCoField> fields = new ArrayList<>();
        for (final String fieldName : fieldNames()) {
            fields.add(new JCoField(fieldName, values.get(fieldName)));
        }
        return fields;
    }

    private <T extends JCoRecord> T nested(final String fieldName, final Class<T> kind) {
        final Map<String, Object> values = currentValues();
        final Object old = values.get(fieldName);
        if (old == null) {
            final T made = kind == JCoStructure.class ? kind.cast(new JCoStructure(fieldName))
                    : kind.cast(new JCoTable(fieldName));
            values.put(fieldName, made);
            fieldAdded(fieldName);
            return made;
        }
        if (!kind.isInstance(old)) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "CONVERSION_ERROR",
                    "Field " + fieldName + " of " + name + " is not a " + kind.getSimpleName());
        }
        return kind.cast(old);
    }
}
