/*
 * Connector registered under the name stubConnector that answers requests from a StubDataProvider
 * rather than a live endpoint, with JSON input and output handlers. BaseConnector drives the
 * request flow, and this class supplies only the provider, the two handlers and an endpoint check
 * that does nothing.
 */
package com.solvavo.middleware.connectors.stub;

import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.json.JSONInputHandler;
import com.solvavo.middleware.connectors.json.JSONOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataprovider.stub.StubDataProvider;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

public class StubConnector extends BaseConnector
{

	public static final String NAME = "stubConnector";


	@Override
	protected DataProvider getDataProvider(Service service, Map<String, Object> config,
			DataControllerRequest dataControllerRequest, Map<String, Object> responseTransformMap, Result conversionResult)
			throws ConnectorException
	{
		// The provider receives this connector, the response transform map and the service; the
		// config, the request and the conversion result are not passed on.
		return new StubDataProvider(this, responseTransformMap, service);
	}


	@Override
	protected IServiceInputHandler getInputHandler()
	{
		return new JSONInputHandler();
	}


	@Override
	protected IServiceOutputHandler getOutputHandler()
	{
		return new JSONOutputHandler();
	}


	/**
	 * No endpoint URL check is performed for stub services.
	 */
	@Override
	protected void validateEndPointUrl(Service service, String endPoint) throws ConnectorException
	{
		// Empty Implementation
	}
}
