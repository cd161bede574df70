/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * An unchecked JCo error, for example a field that the record does not have or a value of the wrong kind.
 */
package com.sap.conn.jco;

public class JCoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final int JCO_ERROR_FIELD_NOT_FOUND = 127;
    public static final int JCO_ERROR_CONVERSION = 132;
    public static final int JCO_ERROR_ILLEGAL_TID = 129;

    private final int group;
    private final String key;

    public JCoRuntimeException(final int group, final String key, final String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }
}
