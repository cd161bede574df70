/*
 * Runs a service's JavaScript instead of a Java class. It inherits JavaConnector's execute but
 * builds inputs with the general ServiceInputHandler, and its executeService takes the script text
 * from the config's javascript entry and hands it to JavaScriptExecutorUtil.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.js.JavaScriptExecutorUtil;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JavaScriptConnector extends JavaConnector {

	public static final String NAME = "JavaScript Connector";

	/*
	 * (non-Javadoc)
	 * @see JavaConnector#executeService(Service, Map, Map, Result, DataControllerRequest,
	 * 										DataControllerResponse)
     */
	@Override
	protected Result executeService(Service service, Map<String, Object> config, Map<String, Object> inputParams,
									Result result, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorException {

		String javaScriptText = (String)config.get("javascript");

		// Null, empty or whitespace-only script text fails with CONNECTOR_JAVASCRIPT_NULL before
		// anything runs.
		if (StringUtils.isBlank(javaScriptText)) {
			throw new ConnectorException(NAME, Opstatus.CONNECTOR_JAVASCRIPT_NULL, new Object[0]);
		}

		// The executor receives the input params and the existing Result along with the script,
		// and its return value is the Result used.
		return JavaScriptExecutorUtil.executeJavaScriptAndPrepareResult(service, request, response,
				inputParams, result, javaScriptText);
	}

	@Override
	protected IServiceInputHandler getInputHandler() {
		return new ServiceInputHandler();
	}
}
