/*
 * Plugs a stub data source into the base connector flow. The base class asks this connector for
 * its data provider and its input and output handlers. It gets a StubDataProvider built from the
 * input map and service, plus JSON handlers on both sides. Endpoint URL validation is overridden
 * with an empty body, so no URL check runs for this connector.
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
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

public class StubConnector extends BaseConnector {

    /**
     * Name under which this connector is identified.
     */
    public static final String NAME = "stubConnector";

    @Override
    protected DataProvider getDataProvider(Service service, Map<String, Object> configMap, DataControllerRequest request, Map<String, Object> inputMap, Result result)
	    throws ConnectorException {
	// A new provider is built on each call, holding this connector, the input map and the service;
	// configMap, request and result are not passed to it.
	return new StubDataProvider(this, inputMap, service);
    }
    
    @Override
    protected IServiceInputHandler getInputHandler() {
	return new JSONInputHandler();
    }
    
    @Override
    protected IServiceOutputHandler getOutputHandler() {
	return new JSONOutputHandler();
    }

    @Override
    protected void validateEndPointUrl(Service service, String endpointUrlStr) {
	
    }
}
