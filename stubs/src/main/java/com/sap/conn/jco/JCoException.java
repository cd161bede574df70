/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * A checked JCo error with its group and key.
 */
package com.sap.conn.jco;

public class JCoException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_CONFIGURATION = 121;
    public static final int JCO_ERROR_FUNCTION_NOT_FOUND = 122;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 123;
    public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
    public static final int JCO_ERROR_STATE_BUSY = 130;

    private final int group;
    private final String key;

    public JCoException(final int group, final String key, final String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public JCoException(final int group, final String key, final String message, final Throwable cause) {
        super(message, cause);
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
