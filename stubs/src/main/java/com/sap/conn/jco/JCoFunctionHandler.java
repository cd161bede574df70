/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * There is no SAP system behind this stand-in: a function module runs as a handler registered with the
 * repository (BasicRepository.registerFunction). The handler reads the import (and table) parameters of
 * the call and fills its export (and table) parameters, or raises an AbapException.
 */
package com.sap.conn.jco;

public interface JCoFunctionHandler {

    void handleRequest(JCoFunction function) throws AbapException;
}
