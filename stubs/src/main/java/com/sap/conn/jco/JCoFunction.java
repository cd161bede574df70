/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * One call of a function module: its import, export and table parameters, run by execute through the
 * handler the function is registered with.
 */
package com.sap.conn.jco;

import java.util.Collection;

public class JCoFunction {

    private final String name;
    private final JCoFunctionHandler handler;
    private final JCoParameterList importParameters = new JCoParameterList("IMPORTING");
    private final JCoParameterList exportParameters = new JCoParameterList("EXPORTING");
    private final JCoParameterList tableParameters = new JCoParameterList("TABLES");

    /** A new call of the function; its declared table parameters start as empty tables. */
    public JCoFunction(final String name, final JCoFunctionHandler handler, final Collection<String> tableParameterNames) {
        this.name = name;
        this.handler = handler;
        for (final String table : tableParameterNames) {
            tableParameters.getTable(table);
        }
    }

    public String getName() {
        return name;
    }

    public JCoParameterList getImportParameterList() {
        return importParameters;
    }

    public JCoParameterList getExportParameterList() {
        return exportParameters;
    }

    public JCoParameterList getTableParameterList() {
        return tableParameters;
    }

    /** Runs the function's handler for this destination. */
    public void execute(final JCoDestination destination) throws JCoException {
        if (destination == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "NO_DESTINATION",
                    "No destination given to run " + name);
        }
        destination.checkLogon();
        try {
            handler.handleRequest(this);
        } catch (AbapException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "SYSTEM_FAILURE",
                    "Function " + name + " failed: " + e.getMessage(), e);
        }
    }
}
