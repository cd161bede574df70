/*
 * Connector registered as plainxmlserviceConnector that builds requests through
 * XMLServiceInputHandler, with its XML escaping and default Accept header, and reads responses
 * with the generic ServiceOutputHandler.
 */
package com.solvavo.middleware.connectors.xml;

import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.ServiceOutputHandler;

public class PlainXMLConnector extends BaseConnector
{

	public static final String NAME = "plainxmlserviceConnector";


	@Override
	protected IServiceInputHandler getInputHandler()
	{
		return new XMLServiceInputHandler();
	}


	@Override
	protected IServiceOutputHandler getOutputHandler()
	{
		return new ServiceOutputHandler();
	}


}
