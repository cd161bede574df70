/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * The repository a destination hands out: it gives new calls of the functions it knows.
 */
package com.sap.conn.jco;

public interface JCoRepository {

    /** A new call of the named function; a JCoException when the repository has no such function. */
    JCoFunction getFunction(String functionName) throws JCoException;
}
