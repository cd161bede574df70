/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * The repository of the function modules this stand-in can run. There is no SAP system to read function
 * modules from: a function is registered here with its handler and the names of its table parameters,
 * and getFunction gives a new call of it.
 */
package com.sap.conn.jco.rt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionHandler;
import com.sap.conn.jco.JCoRepository;

public class BasicRepository implements JCoRepository {

    private static final BasicRepository INSTANCE = new BasicRepository();

    private final Map<String, Registered> functions = new ConcurrentHashMap<>();

    protected BasicRepository() {
    }

    public static BasicRepository getInstance() {
        return INSTANCE;
    }

    /** Registers (or replaces) a function module with its handler and its table parameter names. */
    public static void registerFunction(final String functionName, final JCoFunctionHandler handler,
            final String... tableParameterNames) {
        if (functionName == null || handler == null) {
            throw new IllegalArgumentException("Function name and handler are required");
        }
        INSTANCE.functions.put(functionName.toUpperCase(), new Registered(handler,
                tableParameterNames == null ? Collections.<String>emptyList() : Arrays.asList(tableParameterNames)));
    }

    @Override
    public JCoFunction getFunction(final String functionName) throws JCoException {
        final Registered registered = functionName == null ? null : functions.get(functionName.toUpperCase());
        if (registered == null) {
            throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND",
                    "Function module " + functionName + " is not registered with the repository");
        }
        return new JCoFunction(functionName.toUpperCase(), registered.handler, registered.tables);
    }

    private static final class Registered {
        final JCoFunctionHandler handler;
        final List<String> tables;

        Registered(final JCoFunctionHandler handler, final List<String> tables) {
            this.handler = handler;
            this.tables = tables;
        }
    }
}
