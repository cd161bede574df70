/*
 * Evaluates service JavaScript on the engine taken from the request and turns its return value
 * into a Result. Each run gets its own script context whose engine-scope bindings expose the
 * request, response, current result, input parameters, this class's logger and the service.
 * Evaluation runs under a namespace taken from the app version. Any exception is wrapped as a
 * JavaScript connector error with a masked message.
 */
package com.solvavo.middleware.js;

import com.wellato.mapper.exception.MapperExceptionMessageWrapper;
import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.JSONToResult;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JavaScriptExecutorUtil {

    private static final Logger LOGGER = LogManager.getLogger(JavaScriptExecutorUtil.class);

    public static Object execute(JavaScriptEngineWrapper jsEngineWrapper, AppVersion appVersion, String script, ScriptContext scriptContext) throws ConnectorException {
        LOGGER.debug("Inside Java Script executor util.");
        try {
            // The namespace is the app version's string form, or empty when the service yields no
            // version.
            String namespace = appVersion != null ? appVersion.toString() : "";
            return jsEngineWrapper.evalScript(script, scriptContext, namespace);
        } catch (Exception e) {
            // The message is masked before it becomes the exception's parameter, so raw exception
            // text is not passed on.
            String errorMsg = MapperExceptionMessageWrapper.getMaskedMessageForException(e);
            throw new ConnectorException("JavaScript Connector", e, Opstatus.CONNECTOR_JAVASCRIPT_ERROR,
                    new Object[] {errorMsg});
        }
    }

    public static ScriptContext createScriptContext(DataControllerRequest request, DataControllerResponse response, Result result, Service service, Map<String, Object> serviceInputParams) {
        // A new SimpleScriptContext per call keeps bindings from leaking between script runs.
        ScriptContext scriptContext = new SimpleScriptContext();
        JavaScriptEngineWrapper javaScriptEngineFromRequest = TenantUtilities.getJavaScriptEngineFromRequest(request);
        // Creating JS environment Bindings
        Bindings bindings = javaScriptEngineFromRequest.createBindings();
        // Adding DCRequest and Result in Bindings
        bindings.put("request", request);
        bindings.put("result", result);
        bindings.put("response", response);
        bindings.put("serviceInputParams", serviceInputParams);
        // Scripts log through this class's logger, so their output appears under this class's
        // name.
        bindings.put("logger", LOGGER);
        // The service object is visible to scripts under the name "serviceInternalUseOnly".
        bindings.put("serviceInternalUseOnly", service);
        scriptContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        return scriptContext;
    }

    public static Result executeJavaScriptAndPrepareResult(Service service, DataControllerRequest request, DataControllerResponse response, HashMap<String, Object> inputParams, Result result, String javaScriptText) throws ConnectorException {
        JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(request);
        AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
        ScriptContext scriptContext = JavaScriptExecutorUtil.createScriptContext(request, response, result, service, inputParams);
        Object resultObj = JavaScriptExecutorUtil.execute(jsEngineWrapper, appVersion, javaScriptText, scriptContext);

        // Three outcomes: a returned Result replaces the given one; any other non-null value is
        // converted through JSON into a new Result; null returns the given result, which the
        // script may have changed through its "result" binding.
        if (resultObj instanceof Result) {
            result = (Result) resultObj;
        } else if (resultObj != null) {
            Invocable invocable = jsEngineWrapper.getInvocable();
            try {
                // Evaluating "JSON" in the same context fetches the engine's JSON object, whose
                // stringify is then invoked, e.g. a returned {a:1} becomes '{"a":1}' for
                // JSONToResult.
                Object evalScript = jsEngineWrapper.evalScript("JSON", scriptContext);
                Object resultJson = invocable.invokeMethod(evalScript, "stringify", resultObj);
                Result newResult = new Result();
                JSONToResult.getResult(newResult, service, (String) resultJson);
                result = newResult;
            } catch (Exception e) {
                LOGGER.error("Error while converting result to JSON", e);
            }
        }
        return result;
    }

    private JavaScriptExecutorUtil() {
    }
}
