/*
 * Runs a service implemented by custom Java code. The steps are: cache lookup, pre-processing,
 * loading the configured class from the service's jar module and invoking the configured method,
 * then output handling, post-processing and a cache insert. The config map gets additional entries
 * beyond the base connector's, and inputs come through a JavaInputHandler.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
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
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaConnector extends AbstractConnector {
    private static final Logger LOGGER = LogManager.getLogger(JavaConnector.class);
    public static final String NAME = "Java Connector";

    @Override
    protected Result executeCore(Service service, ServiceMetadata serviceMetadata,
                                 Map<String, Object> configMap, Map<String, Object> inputParams,
                                 DataControllerRequest request, DataControllerResponse response, Result result) throws ConnectorException {

        // A cache hit is returned at once, skipping pre-processing, output handling and
        // post-processing.
        Object resultFromCache = CacheUtils.getResultFromCache(request, response, serviceMetadata, inputParams, null);
        if (resultFromCache != null) {
            return (Result) resultFromCache;
        }

        AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);

        // When pre-processing returns false, the incoming result is returned unchanged and nothing
        // is cached.
        boolean executeService = PreProcessUtils.execute(service, configMap, inputParams, request,
                response, result, appVersion, this);
        if (executeService) {
            // The timer is closed by try-with-resources when executeService finishes, so it
            // measures only the service call and not output handling or post-processing.
            try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
                result = executeService(service, configMap, inputParams, result, request, response);
            }
            // A null result from the Java service skips output handling, post-processing and
            // caching, and null is returned.
            if (result != null) {
                getOutputHandler().processOutput(service, request, response, result);
                result = PostProcessUtils.execute(service, configMap, inputParams, result, request, response, appVersion, this);
                // The result is cached after post-processing, so later cache hits return the
                // post-processed result.
                CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputParams, result, null);
            }
        }
        return result;
    }

    @Override
    protected Map<String, Object> prepareConfigMap(Service service, ServiceMetadata serviceMetadata,
                                                   DataControllerRequest request) {
        Map<String, Object> configMap = super.prepareConfigMap(service, serviceMetadata, request);
        ConfigMapUtils.populateAdditionalConfig(serviceMetadata, request, configMap);
        return configMap;
    }

    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata,
                                                  Map<String, Object> configMap, DataControllerRequest request) throws ConnectorException {
        return ConnectorUtils.getInputParam(getInputHandler(), service, request, configMap);
    }

    /**
     * className and methodName come from the config map. The instance is loaded by service id, jar
     * module and class name and cast to JavaService2. The ClassCastException handler covers both
     * that cast and the cast of the returned object to Result, so both map to
     * CONNECTOR_CUSTOM_CODE_INVALID_RESULT.
     */
    protected Result executeService(Service service, Map<String, Object> config, Map<String, Object> inputParams,
                                    Result result, DataControllerRequest request, DataControllerResponse response) throws ConnectorException {
        String serviceId = service.getId();
        String methodName = (String) config.get("methodName");
        String className = (String) config.get("className");
        LOGGER.debug("class name : {} method name : {}", className, methodName);
        try {
            String jarModule = ServiceUtils.getJarModuleNameFromService(service);
            JavaService2 jService = (JavaService2) ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);
            // The array has three slots: config goes into slot 0, inputs into slot 1, and slot 2
            // stays null.
            int count = 3;
            Object[] inParams = new Object[count];
            inParams[0] = config;
            inParams[1] = inputParams;
            Object resultObj =jService.invoke(methodName, inParams, request, response);

            // A null return is only logged; the null then flows back to executeCore.
            if (resultObj == null) {
                LOGGER.error("Java service returned null result object for service {}", serviceId);
            }

            result = (Result) resultObj;
        } catch (ConnectorException ex) {
            throw ex;
        } catch (ClassCastException ex) {
            throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT, new Object[]{"Java Service", serviceId});
        } catch (Throwable ex) {
            throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, new Object[]{"Java Service", serviceId});
        }
        return result;
    }

    /**
     * Each call creates a new handler. Subclasses can override this to change how inputs are read.
     */
    protected IServiceInputHandler getInputHandler() {
        return new JavaInputHandler();
    }

    protected IServiceOutputHandler getOutputHandler() {
        return new JavaOutputHandler();
    }
}
