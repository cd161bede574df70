/*
 * Runs a custom Java service: it loads a class named in the service config and calls a named
 * method on it with the config and input maps, then hands the returned Result through output
 * handling and post-processing. executeCore checks the cache first, runs pre-processors, times the
 * call, and stores the final result in the cache. executeService maps every failure from the
 * custom code to a ConnectorException and always ends the custom class's tracer once an instance
 * was obtained.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.scrapper.gc.ScrapperMain;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.JavaInputHandler;
import com.solvavo.middleware.connectors.io.JavaOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.tracer.MiddlewareTracerStore;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Java Connector is responsible for accepting the operation to be invoked and
 * required input parameters of the target custom Java service and invoking it.
 */
public class JavaConnector extends AbstractConnector {

    private static final Logger LOGGER = Logger.getLogger(JavaConnector.class);
    public static final String NAME = "Java Connector";

    @Override
    protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
    		Map<String, Object> inputParams, DataControllerRequest request, DataControllerResponse response, Result result)
            throws ConnectorException {
         
        // On a cache hit the span is stopped and the cached result is returned at once, skipping
        // pre-processors, output handling, post-processors and re-caching.
        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeCore");
        // fetch result if configured in cache
        Object resultFromCache = CacheUtils.getResultFromCache(request, response, serviceMetadata, inputParams, null);
        if (resultFromCache != null) {
            Tracer.stopSpan(span);
            return (Result) resultFromCache;
        }

        AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
        // Execute pre processors
        boolean executeService = PreProcessUtils.execute(service, configMap, inputParams, request, response, result, appVersion, this);        
        // When pre-processors return false, the incoming result is returned untouched and nothing
        // is cached.
        if (executeService) {
        	// The timer is closed by try-with-resources, so it measures only the custom call, even
        	// when that call throws.
        	try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST,
                    "serviceTimeInMillis")) { 
	            result = executeService(service, configMap, inputParams, result, request, response);
	        }
	        // A null result from the custom code skips output handling, post-processing and
	        // caching, and is returned as null.
	        if (result != null) {
	        	getOutputHandler().processOutput(service, request, response, result);
	        	
	        	// Execute post processors
	        	result = PostProcessUtils.execute(service, configMap, inputParams, result, request, response, appVersion, this);
	        	
	            // Insert result into cache
	            CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputParams, result, null);
	
	        }
        }

        Tracer.stopSpan(span);

        return result;
    }

	@Override
	protected Map<String, Object> prepareConfigMap(Service service, ServiceMetadata serviceMetadata,
			DataControllerRequest request) {
		Map<String, Object> configMap = super.prepareConfigMap(service, serviceMetadata, request);
		// Adds extra entries on top of the base config map.
		ConfigMapUtils.populateAdditionalConfig(serviceMetadata, request, configMap);
		return configMap;
	}
	
    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
            DataControllerRequest request) throws ConnectorException {
        // Input parameters are built by the Java input handler rather than copied from the
        // request.
        return ConnectorUtils.getInputParam(getInputHandler(), service, request, configMap);

    }

    /**
     * Invokes the service
     */
    protected Result executeService(Service service, Map<String, Object> config, Map<String, Object> inputParams, Result result,
            DataControllerRequest request, DataControllerResponse response) throws ConnectorException {

    	String serviceId = service.getId();
        // methodName and className come from the merged config map.
        String methodName = (String) config.get("methodName");
        String className = (String) config.get("className");
        LOGGER.D().debugLog(Logger.T, "class name : {} method name : {}", className, methodName);
        JavaService2 jService = null;
        try {
            // The class is loaded per service id and jar module. An instance that is not a
            // JavaService2 fails the cast and is reported as an invalid result below.
            String jarModule = ServiceUtils.getJarModuleNameFromService(service);
            /* fetch the source instance */
            jService = (JavaService2) ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);
            // The app cache is set before the custom method runs.
            ScrapperMain.setAppCache(ServiceUtils.getServiceMetadata(service).getAppMetadata().getAppCache());
            int count = 3;
            // The custom method receives the config map at index 0 and the input map at index 1.
            // Index 2 is left null.
            Object[] inParams = new Object[3];
            inParams[0] = config;
            inParams[1] = inputParams;
            Object resultObj = jService.invoke(methodName, inParams, request, response);
            // A null return is only logged and flows on as a null result.
            if (resultObj == null) {
                LOGGER.E().errorLog(Logger.T, "Java service returned null result object for service {}", serviceId);
            }
            // A returned object that is not a Result throws ClassCastException here.
            result = (Result) resultObj;
        } catch (ConnectorException ex) {
            // Connector exceptions are rethrown unchanged, so the generic Throwable branch does
            // not rewrap them.
            throw ex;
        } catch (ClassCastException ex) {
            throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT, new Object[] { "Java Service", serviceId });
        } catch (ObjectServicesException | FabricCustomCodeException ex) {
            // The custom code's opstatus, message and HTTP status are carried over unchanged.
            throw new ConnectorException(NAME, ex.getOpstatusCode(), ex.getMessage(), ex.getHttpStatusCode(), ex);
        } catch (Throwable ex) {
            // Everything else, including Errors, becomes a generic custom-code error naming the
            // service.
            throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, new Object[] { "Java Service", serviceId });
        } finally {
            // End the tracer of the custom service class
        	if (Objects.nonNull(jService)) {
	            // A failure to end the tracer is only logged, so it never replaces the service's
	            // result or exception.
	            try {
	            	MiddlewareTracerStore.endTracer(jService.getClass());
	            } catch (FabricCustomCodeException e) {
	                LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
	            }
        	}
        }
        
        return result;
    }

    /**
	 * Method to get the Input Handler of the JavaConnector.
	 */
    protected IServiceInputHandler getInputHandler() {
        // Returns a new handler on each call. Being protected, it can be overridden to supply
        // other input handling.
        return new JavaInputHandler();
    }
    
    /**
	 * Method to get the Output Handler of the JavaConnector.
	 */
    protected IServiceOutputHandler getOutputHandler() {
        // Returns a new handler on each call. Being protected, it can be overridden to supply
        // other output handling.
        return new JavaOutputHandler();
    }

}
