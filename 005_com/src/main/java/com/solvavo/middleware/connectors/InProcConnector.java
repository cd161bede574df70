package com.solvavo.middleware.connectors;

import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.utilities.MapperUtility;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class InProcConnector implements Connector
{
	private static final Logger logger = Logger.getLogger(InProcConnector.class);
	/**
	 * Set only through setCallingProcessor; if the processor was not a ServiceDelegate, it stays
	 * null and execute fails with a ConnectorException.
	 */
	private ServiceDelegate svcDelegate = null;

	@Override
	public void setCallingProcessor(Processor processor)
	{
		// Delegate reference is required to call the service execution in case of inproc connect
		if (processor instanceof ServiceDelegate)
		{
			svcDelegate = (ServiceDelegate) processor;
		}
	}

	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException
	{
		// Every failure is logged and thrown as a ConnectorException; one from the target service
		// keeps its opstatus.
		Result result = null;

		Service inProcService = null;
		try
		{
			IServiceInputHandler wsinput = getInputHandler();

			// Get target app id and service id from config parameters
			ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
			String appId = configParam.getAppid();
			String serviceId = configParam.getValue();

			Map<String, Object> inputMap = wsinput.getInputMap(request, null, service, null);

			Set<String> inputMapKeys = inputMap.keySet();
			for (String key : inputMapKeys)
			{
				// Every input value is flattened to a string on the shared request, overwriting
				// same-named params; a null value throws and aborts the call.
				request.addRequestParam_(key, inputMap.get(key).toString());
			}

			inProcService = svcDelegate.lookupService(appId, serviceId);
			result = svcDelegate.execute(inProcService, request, response);

			// The nested service's result is remapped through this service's own mapping before it
			// is returned.
			result = MapperUtility.getResultMapping(service, result);
		}
		catch (ProcessorException e)
		{
			logger.error("Problem Executing:", e);
			throw new ConnectorException("inProcConnector", e.getOpstatusCode(), e.getMessage(), e.getHttpStatusCode(), e);
		}
		catch (Exception e)
		{
			logger.error("Problem Executing:", e);
			throw e instanceof ConnectorException ? (ConnectorException) e
					: new ConnectorException("inProcConnector", e, Opstatus.CONNECTOR_UNKNOWN_ERROR, service.getId(), e.getMessage());
		}
		return result;
	}

	private IServiceInputHandler getInputHandler()
	{
		return new ServiceInputHandler();
	}
}
