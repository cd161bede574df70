package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

/**
 * Turns the backend response of a service call into the connector's Result (status check,
 * parsing, mapping); each connector supplies its own handler.
 */
public interface IServiceOutputHandler {

    void processOutput(Service service, DataControllerRequest request, DataControllerResponse response,
            Result result) throws ConnectorException;
}
