/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * An exception raised by a function module (an ABAP exception), named by its key.
 */
package com.sap.conn.jco;

public class AbapException extends JCoException {

    private static final long serialVersionUID = 1L;

    public AbapException(final String key, final String message) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, message);
    }
}
