package com.solvavo.middleware.js;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;

/**
 * Runs the JavaScript pre and post processors of services. The JavaScript assets of the apps
 * (shared function libraries) are kept by name and evaluated before each processor script, which
 * sees request, response, result, inputMap and logger as globals. Uses the JavaScript engine of
 * the javax.script runtime; without one, executing a script fails with a ConnectorException.
 */
public final class JavaScriptExecutor {

    private static final Logger LOGGER = LogManager.getLogger(JavaScriptExecutor.class);

    private static final JavaScriptExecutor INSTANCE = new JavaScriptExecutor();

    private static final String CONNECTOR_NAME = "JavaScript Connector";

    private final Map<String, String> javaScriptFiles = new LinkedHashMap<>();

    private final ScriptEngineManager engineManager = new ScriptEngineManager();

    private JavaScriptExecutor() {
    }

    public static JavaScriptExecutor getInstance() {
        return INSTANCE;
    }

    /** Adds or replaces the named script library. */
    public synchronized void loadJavaScriptFile(String name, String script) {
        javaScriptFiles.put(name, script);
        LOGGER.debug("Loaded JavaScript file {}", name);
    }

    /** Forgets every loaded script library. */
    public synchronized void clearJavaScriptFiles() {
        javaScriptFiles.clear();
    }

    /**
     * Evaluates the loaded libraries and then the script, in a fresh engine scope.
     *
     * @return the value of the script's last statement
     * @throws ConnectorException if no JavaScript engine is available or the script fails
     */
    public Object execute(String script, DataControllerRequest request, DataControllerResponse response,
            Result result, Map<String, Object> inputMap, Object logger) throws ConnectorException {
        ScriptEngine engine = engineManager.getEngineByName("JavaScript");
        if (engine == null) {
            throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_JAVASCRIPT_ERROR.getCodeAsString(),
                    Opstatus.CONNECTOR_JAVASCRIPT_ERROR.getMessage("no JavaScript engine is available"));
        }
        ScriptContext context = new SimpleScriptContext();
        Bindings bindings = engine.createBindings();
        bindings.put("request", request);
        bindings.put("response", response);
        bindings.put("result", result);
        bindings.put("inputMap", inputMap);
        bindings.put("logger", logger);
        context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        try {
            for (String library : snapshot().values()) {
                engine.eval(library, context);
            }
            return engine.eval(script, context);
        } catch (ScriptException e) {
            throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_JAVASCRIPT_ERROR.getCodeAsString(),
                    Opstatus.CONNECTOR_JAVASCRIPT_ERROR.getMessage(e.getMessage()), e);
        }
    }

    private synchronized Map<String, String> snapshot() {
        return new LinkedHashMap<>(javaScriptFiles);
    }
}
