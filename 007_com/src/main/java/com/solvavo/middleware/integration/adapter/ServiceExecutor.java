/*
 * Runs a registered service through the connector for its service type. Connector utilities are
 * initialized once, when the class is loaded. Each execution tags the request with the app and
 * service ids, obtains a connector bound to a fresh delegate over the given cache, and executes
 * with a new response object. Failures are logged and rewrapped with this layer's codes.
 */
package com.solvavo.middleware.integration.adapter;

import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.utilities.ServiceConnectorUtil;

import org.apache.log4j.Logger;

final class ServiceExecutor
{
	static
    {
        ConnectorUtils.initialize();
    }

    private static final Logger logger = Logger.getLogger(ServiceExecutor.class);


    private ServiceExecutor()
    {
    }

	public static Result executService(Service service,
			DataControllerRequest dcRequest, String appId, IntegrationAdapterCacheManager integrationAdapterCacheManager) throws ProcessorException, ConnectorInitializationException,
			ConnectorException {
		// A null service gives a null result, and no parameters are added to the request.
		if(service == null)
			return null;
		try {
			DataControllerResponse dcResponse = new DataControllerResponseImpl();
			// These two parameters are added after any query parameters the caller already put on
			// the request.
			dcRequest.addRequestParam_("appID", appId); 
			dcRequest.addRequestParam_("serviceID", service.getId());
			Connector connector = getConnector(service.getServiceType(), integrationAdapterCacheManager);
			return connector.execute(service, dcRequest, dcResponse);
		} catch (ProcessorException e) {
            logger.error(e, e);
            // The cause is kept, and its message and HTTP status code are copied under a fixed
            // processor code.
            throw new ProcessorException("Test Service Delegate", "10103", e.getHttpStatusCode(), e.getMessage(), e);
        } catch (ConnectorInitializationException e) {
            logger.error(e, e);
            throw new ConnectorInitializationException("9106", e.getMessage(), e);
        } catch (ConnectorException e) {
            logger.error(e, e);
            // Keeps the cause's error code and status but names the service type as the source.
            throw new ConnectorException(service.getServiceType(), e.getErrorCode(), e.getHttpStatusCode(), e.getMessage(), e);
        }
	}

	/**
	 * Synchronized, so connector creation is serialized across threads; a new delegate is built on
	 * every call and nothing is cached here.
	 */
	public static synchronized Connector getConnector(String serviceType, IntegrationAdapterCacheManager integrationAdapterCacheManager) throws ProcessorException {
		ServiceDelegate testServiceDelegate = new IntegrationAdapterServiceDelegate(integrationAdapterCacheManager);
        return ServiceConnectorUtil.getConnectorInstanceAndSetCallingProcessor(serviceType, testServiceDelegate);
    }
}
