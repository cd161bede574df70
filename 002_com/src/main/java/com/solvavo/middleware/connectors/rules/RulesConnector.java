/*
 * Plugs rules execution into the BaseConnector flow. It supplies a RulesDataProvider built from
 * this connector, the bind map and the request result, and pairs it with JSON input and output
 * handlers.
 */
package com.solvavo.middleware.connectors.rules;

import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.json.JSONInputHandler;
import com.solvavo.middleware.connectors.json.JSONOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

public class RulesConnector extends BaseConnector {

    @Override
    protected DataProvider getDataProvider(Service service, Map<String, Object> inputMap,
                                           DataControllerRequest requestManager, Map<String, Object> bindMap,
                                           Result requestResult) throws ConnectorException {
        // Only the bind map and the result reach the provider; the service, input map and request
        // arguments are not passed on.
        return new RulesDataProvider(this, bindMap, requestResult);
    }

    @Override
    protected IServiceInputHandler getInputHandler() {
        // A new handler is created on each call, so handler state is never shared between
        // requests.
        return new JSONInputHandler();
    }

    @Override
    protected IServiceOutputHandler getOutputHandler() {
        return new JSONOutputHandler();
    }

}
