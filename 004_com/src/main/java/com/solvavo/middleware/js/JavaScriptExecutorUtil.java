package com.solvavo.middleware.js;

import com.wellato.mapper.exception.MapperExceptionMessageWrapper;
import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.TenantUtilities;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to execute javascript contained in a script String. This is
 * used by mobile fabric for executing javascript provided by a developer
 */
public final class JavaScriptExecutorUtil {
     private static final Logger
            LOGGER = LogManager.getLogger(JavaScriptExecutorUtil.class);

    private JavaScriptExecutorUtil() {
    }

    public static Object execute(JavaScriptEngineWrapper jsEngineWrapper, AppVersion appVersion, String script, ScriptContext scriptContext) throws ConnectorException {
        LOGGER.debug("Inside Java Script executor util.");
        try {

            String namespace;

            // A null app version evaluates the script in the empty namespace.
            if (appVersion != null) {
                namespace = appVersion.toString();
            } else {
                namespace = "";
            }
            return jsEngineWrapper.evalScript(script, scriptContext, namespace);

        } catch (Exception e) {
            String errorMsg = MapperExceptionMessageWrapper.getMaskedMessageForException(e);
            throw new ConnectorException("JavaScript Connector", e, Opstatus.CONNECTOR_JAVASCRIPT_ERROR, new Object[] {errorMsg});
        }
    }

    /**
     * Creates script context based on inputs provided.
     *
     *
     * @param request The data controller request created by mobile app or other
     *        clients
     * @param response The controller response that will be sent back to the
     *        client
     * @param result The default result object
     * @param service The service that is currently being run by fabric
     * @param serviceInputParams The input parameters for the service.
     *
     * @return The script context
     *
     */
    public static ScriptContext createScriptContext(DataControllerRequest request, DataControllerResponse response, Result result,
        Service service, Map<String, Object> serviceInputParams) {
        ScriptContext scriptContext = new SimpleScriptContext();
        JavaScriptEngineWrapper javaScriptEngineFromRequest = TenantUtilities.getJavaScriptEngineFromRequest(request);
        // Bindings come from the request's tenant engine so the script sees objects compatible
        // with the engine that later evaluates it.
        Bindings bindings = javaScriptEngineFromRequest.createBindings();
        bindings.put("request", request);
        bindings.put("result", result);
        bindings.put("response", response);
        bindings.put("serviceInputParams", serviceInputParams);
        bindings.put("logger", LOGGER);
        // Exposes the service definition to the script under a name marked for internal use.
        bindings.put("serviceInternalUseOnly", service);
        // Engine scope makes these names visible as globals to the evaluated script.
        scriptContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        return scriptContext;
    }

    /**
     * Executes the javascript text given by the app developer to generate
     * result object that will be used by mobile fabric
     * 
     * @param service The service that is being run by fabric
     * @param request The created data controller request
     * @param response The created data controller response object
     * @param inputParams The input params for the operation service
     * @param result The default result object
     * @param javaScriptText The javascript text provided greated by
     *        developer
     * 
     * @return The executed javascript expression. If not the result something is
     *         wrong.
     * 
     * @throws ConnectorException 
     */

    public static Result executeJavaScriptAndPrepareResult(Service service, DataControllerRequest request,
        DataControllerResponse response, Map<String, Object> inputParams, Result result, String javaScriptText) throws ConnectorException {
    	Optional<TemnSpan> span = Tracer.createSpan(JavaScriptExecutorUtil.class, "executeJavaScriptAndPrepareResult");
        JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(request);
        AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);

        ScriptContext scriptContext = JavaScriptExecutorUtil.createScriptContext(request, response, result, service, inputParams);

        Object resultObj = JavaScriptExecutorUtil.execute(jsEngineWrapper, appVersion, javaScriptText, scriptContext);
        // A script returning a Result replaces the default one directly; a null return keeps the
        // default result passed in.
        if (resultObj instanceof Result) {
            result = (Result) resultObj;
        } else if (resultObj != null) {
            Invocable invocable = jsEngineWrapper.getInvocable();
            try {
                // Any other return value is turned into JSON text with the engine's own
                // JSON.stringify, then mapped through the service output definition.
                Object evalScript = jsEngineWrapper.evalScript("JSON", scriptContext);
                Object resultJson = invocable.invokeMethod(evalScript, "stringify", resultObj);
                Result newResult = new Result();
                // A stringify output that is not a JSON object makes getResult throw, which lands
                // in the catch below.
                JSONToResult.getResult(newResult, service, (String) resultJson);
                result = newResult;

            } catch (Exception e) {
            	// On conversion failure the error is only logged and the default result is
            	// returned; the span is stopped here and again below.
            	Tracer.stopSpan(span);
            	LOGGER.error("Error while converting result to JSON", e);
            }
        }
        Tracer.stopSpan(span);
        return result;
    }

}
