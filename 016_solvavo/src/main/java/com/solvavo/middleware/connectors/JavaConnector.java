/*
 * Runs a configured custom Java class as a backend service inside the connector pipeline.
 * executeCore first tries the cache, then lets the pre-processors decide whether to call the
 * backend. If they do, executeService loads the class named in the config map, invokes it through
 * the JavaService2 or JavaService interface and casts its return value to Result. A non-null
 * result then passes through the output handler and the post-processors before it is cached. The
 * two handler getters are hooks that subclasses override to change input parsing or output
 * processing.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.common.JavaService;
import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.JavaInputHandler;
import com.solvavo.middleware.connectors.io.JavaOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaConnector extends AbstractConnector
{
    private static final Logger LOGGER = LogManager.getLogger(JavaConnector.class);

    @Override
    protected Result executeCore(final Service service, final ServiceMetadata serviceMetadata, final Map<String, Object> configMap, final Map<String, Object> inputParams,
            final DataControllerRequest request, final DataControllerResponse response, Result result) throws ConnectorException
    {
        // A cache hit returns at once, skipping pre-processing, the backend call, output handling
        // and post-processing.
        boolean isCachable = service.isCachable();
        Object resultFromCache = null;
        if (isCachable)
        {
        	//Cache found. Result is ready
			if ((resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParams, response)) != null)
			{
				return (Result) resultFromCache;
			}
		}

        AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		// When the pre-processors return false, there is no backend call, output handling,
		// post-processing or caching, and the result passed in is returned.
		boolean executeService = PreProcessUtils.execute(service, configMap, inputParams, request, response, result, appVersion, this);
		if (executeService)
		{
			// Only the backend call itself is timed
			try (MWMetricsTimer metricsTimer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST,
					"serviceTimeInMillis"))
			{
				result = executeService(service, configMap, inputParams, result, request, response);
			}
			// A null result, such as one from custom code that returned nothing, skips output
			// handling, post-processing and caching, and null is returned.
			if (result != null)
			{
				getOutputHandler().processOutput(service, request, response, result);
				result = PostProcessUtils.execute(service, configMap, inputParams, result, request, response, appVersion, this);
				if (isCachable)
				{
					// A missing or empty cache duration becomes -1, while "300" becomes 300; a
					// non-numeric string makes Integer.parseInt throw NumberFormatException.
					int cacheduration = (service.getCacheduration() != null && service.getCacheduration().length() != 0)
							? Integer.parseInt(service.getCacheduration()) : -1;
					// What gets cached is the object returned by post-processing, which may not be
					// the one executeService produced.
					ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputParams, result, cacheduration);
				}
			}
		}
        return result;
    }

    @Override
    protected Map<String, Object> prepareConfigMap(Service service, ServiceMetadata serviceMetadata, DataControllerRequest request)
    {
        Map<String, Object> configMap = super.prepareConfigMap(service, serviceMetadata, request);
        MiddlewareUtils.populateAdditionalConfig(serviceMetadata, request, configMap);
        return configMap;
    }

    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap, DataControllerRequest request) 
            throws ConnectorException
    {
        // Inputs are parsed by whatever getInputHandler returns, so a subclass changes input
        // parsing by overriding only that hook.
        return ConnectorUtils.getInputParam(getInputHandler(), service, request, configMap);
    }

    /**
     * Gets the result for the java Service. custom code returns result synchronously.
     *
     * @param service      the metadata
     * @param config       detail about service
     * @param inputParams
     * @param result
     * @param requestInstance
     * @param responseInstance
     * @return Java Service result as {@link Result}.
     * @throws ConnectorException
     */
    protected Result executeService(Service service, Map<String, Object> config, Map<String, Object> inputParams, Result result,
            DataControllerRequest requestInstance, DataControllerResponse responseInstance) throws ConnectorException {
        String serviceId = service.getId();
        // Both keys come from the map built by prepareConfigMap; a missing key yields null, which
        // is passed on without a check.
        String methodName = (String) config.get("methodName");
        String className = (String) config.get("className");

        LOGGER.debug("class name : {} method name : {}", className, methodName);
        String jarModule = MiddlewareUtils.getJarModuleNameFromService(service);
        // The instance is resolved outside the try block, so exceptions from class loading are not
        // wrapped into the custom-code opstatus codes below.
        Object jService = ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);

        try {
            Object resultObj = null;
            // The custom code receives the config in slot 0 and the inputs in slot 1; slot 2 is
            // not set here.
            Object[] inParams = new Object[3];
            inParams[0] = config;
            inParams[1] = inputParams;

            if (jService instanceof JavaService2) { 	// checking before casting to JavaService, as JavaService2 allows developers to make API calls
                resultObj = ((JavaService2) jService).invoke(methodName, inParams, requestInstance, responseInstance);
            } else if (jService instanceof JavaService)	{
                resultObj = ((JavaService) jService).invoke(methodName, inParams);
            }


            // If the instance implements neither interface, resultObj also stays null, and the
            // method returns null after this log line.
            if (resultObj == null)
                LOGGER.error("Java service returned null result object for service {}", serviceId);

            result = (Result) resultObj;
        } catch (ConnectorException ex) {
            // Rethrown unchanged so its own opstatus is kept rather than being rewrapped by the
            // Throwable branch.
            throw ex;
        } catch (ClassCastException ex) {
            // Raised by the cast above when the custom code returns something that is not a
            // Result.
            throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT, new Object[] {"Java Service", serviceId});
        } catch (Throwable ex) {
            // Any other exception or Error from the custom code is reported as a generic
            // custom-code failure.
            throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, new Object[] {"Java Service", serviceId});
        }
        return result;
    }
    
    protected IServiceInputHandler getInputHandler() 
    {
        return new JavaInputHandler();
    }

    /**
     * A new handler is created on each call; JavaScriptConnector keeps this one, so its output
     * also goes through JavaOutputHandler.
     */
    protected IServiceOutputHandler getOutputHandler()
    {
        return new JavaOutputHandler();
    }

    /**
     * JavaScriptConnector declares its own NAME, which hides this field inside that class's code.
     */
    public static final String NAME = "Java Connector";
}
