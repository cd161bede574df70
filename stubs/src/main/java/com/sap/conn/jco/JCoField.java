/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * One field of a record: a simple value, a structure or a table.
 */
package com.sap.conn.jco;

public final class JCoField {

    private final String name;
    private final Object value;

    JCoField(final String name, final Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The field's value; for a structure or table field, the structure or table itself. */
    public Object getValue() {
        return value;
    }

    public boolean isStructure() {
        return value instanceof JCoStructure;
    }

    public boolean isTable() {
        return value instanceof JCoTable;
    }

    public JCoStructure getStructure() {
        if (!isStructure()) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "NOT_A_STRUCTURE",
                    "Field " + name + " is not a structure");
        }
        return (JCoStructure) value;
    }

    public JCoTable getTable() {
        if (!isTable()) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "NOT_A_TABLE",
                    "Field " + name + " is not a table");
        }
        return (JCoTable) value;
    }
}
