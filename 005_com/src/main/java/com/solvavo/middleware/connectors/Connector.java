/*
 * Contract for running a service: execute turns a service plus its request and response into a
 * Result, and setCallingProcessor supplies the processor an implementation may call back into.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.Service;

public interface Connector
{
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response) throws ConnectorInitializationException, ConnectorException;
	public void setCallingProcessor(Processor processor);
}
