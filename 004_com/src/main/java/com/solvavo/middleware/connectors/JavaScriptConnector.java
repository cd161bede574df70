/*
 * Specialises JavaConnector by overriding executeService to evaluate the JavaScript text held
 * under the config key "javascript", and supplies a ServiceInputHandler as its input handler.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.js.JavaScriptExecutorUtil;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashMap;

import javax.script.ScriptContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JavaScriptConnector extends JavaConnector{
	
	private static final Logger LOGGER = Logger.getLogger(JavaScriptConnector.class);
	
	@Override
	protected Result executeService(Service service, DataControllerRequest request,
			DataControllerResponse response, HashMap<String, Object> config,
			HashMap<String, Object> inputParams, Result result) throws ConnectorException {
		String javaScriptText = (String) config.get("javascript");
		// StringUtils.isBlank rejects null, empty and whitespace-only text alike, with code 8058,
		// before any engine or context is created.
		if(StringUtils.isBlank(javaScriptText)){
			LOGGER.error("Found empty javascript config param, it is required");
			throw new ConnectorException("JavaScript Connector", "8058", "javascript config param is required");
		}
		JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities.getJavaScriptEngineFromRequest(request);
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		// The request, response, the incoming result, the inputs and this logger are all placed in
		// the script context.
		ScriptContext scriptContext = JavaScriptExecutorUtil.createScriptContext(request, response, result, inputParams, LOGGER);
		
		Object resultObj = JavaScriptExecutorUtil.execute(jsEngineWrapper, appVersion, javaScriptText, scriptContext);
		// Only a Result returned by the script replaces the incoming one; null or any other value,
		// such as a string, falls back to the result object placed in the context.
		if(resultObj != null && (resultObj instanceof Result)) {
			return (Result) resultObj;
		}
		return result;
	}
	@Override
	protected IServiceInputHandler getInputHandler(){
		return new ServiceInputHandler();
	}
}
