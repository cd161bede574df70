/*
 * Runs a configured Java class as an integration service. execute checks throttling, builds the
 * config map and, through the input handler, the input parameters, then returns a cached Result
 * when the service is cachable and a hit exists. Otherwise the preprocessors decide whether the
 * Java code runs at all, and executeService loads the class named by the config's className and
 * calls invoke with its methodName. A non-null result goes through the output handler, the
 * postprocessors and the cache, and input and output events are sent to the observer named by the
 * request. Subclasses change how inputs are built or output is handled by overriding
 * getInputHandler and getOutputHandler.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.scrapper.gc.ScrapperMain;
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
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JavaConnector class is a connector to connect to Java method
 * 
 */
public class JavaConnector
		extends AbstractAdapterEventNotifier
		implements Connector {

	private static final Logger LOGGER = LogManager.getLogger(JavaConnector.class);

	/**
	 * Connector name passed to the ConnectorExceptions built in this class; JavaConnector2 also
	 * uses it for its invalid-result error.
	 */
	public static final String NAME = "Java Connector";

	/**
	 * Processor that invoked this connector, kept only when it is a ServiceDelegate; set by
	 * setCallingProcessor or setSvcDelegate and read through getSvcDelegate.
	 */
	private ServiceDelegate svcDelegate;

	/**
	 * Main execute of the connector
	 *
	 * @param service the service to execute
	 * @param request contains the Request details
	 * @param response contains the Response details
	 * @return processed result
	 */
	@Override
	public Result execute(Service service,
			DataControllerRequest request,
			DataControllerResponse response) throws ConnectorException {

		LOGGER.debug("Execute Service Called");
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		// Throttling is checked first, before any event is sent or any config or input is
		// prepared.
		ThrottleUtil.checkThrottled(serviceMetadata, request);

		Map<String, Object> configMap;
		configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
		String eventsObserverID = MiddlewareUtils.getEventObserverID(request);
		notifyConnectorInputEvent(request, MiddlewareUtils.isRequestPassThrough(service),
				DataAdapterEventType.IntegrationServiceInput, eventsObserverID);

		// Extra config from the metadata and request is merged in after the input event and before
		// input parameters are built, so the input handler gets the complete map.
		MiddlewareUtils.populateAdditionalConfig(serviceMetadata, request, configMap);

		HashMap<String, Object> inputParams = ConnectorUtils.getInputParam(getInputHandler(), service, request, configMap);

		// check  if it is cachable
		boolean isCachable = service.isCachable();
		Object resultFromCache = null;
		// The cache is looked up with the built input parameters; a hit returns at once and skips
		// the preprocessors, the Java call, the postprocessors and the output event.
		if (isCachable && ((resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParams, response)) != null)) {
			return (Result) resultFromCache;
		}

		// Initialize the scrapper configuration
		ScrapperMain.setAppCache(serviceMetadata.getAppMetadata().getAppCache());
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		Result result = new Result();
		boolean excuteService = false;
		try{
			// The preprocessors get the new empty Result and may fill it; a false return skips the
			// Java call, and the Result as handed to them is what gets returned.
			excuteService = PreProcessUtils.execute(service, configMap, inputParams, request,
					response, result, appVersion, this);
		} catch (Exception ex){
			// Exception post-processors run first, then the original exception is rethrown
			// unchanged.
			LOGGER.error("Exception occurred while invoking preprocessor", ex);
			AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputParams, ex);
			throw ex;
		}
		if (excuteService){
			// The timer measures only the Java call, and try-with-resources closes it even when
			// the call throws.
			try(MWMetricsTimer timer =new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
				result = executeService(service, request, response, (HashMap<String, Object>) configMap, inputParams, result);
			}

			// A null result, for example from a class that is neither JavaService nor
			// JavaService2, skips output handling, postprocessing and caching, and null is passed
			// to the output event and returned.
			if (result != null) {
				// process output
				getOutputHandler().processOutput(service, request, response, result);
				try{
					result = PostProcessUtils.execute(service, configMap, inputParams,
							result, request, response, appVersion, this);
				} catch (Exception ex){
					LOGGER.error("Exception occurred while invoking postprocessor", ex);
					AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputParams, ex);
					throw ex;
				}
				// Cache duration comes from the service: null or empty gives -1, "600" gives 600,
				// and text that is not an integer makes Integer.parseInt throw
				// NumberFormatException.
				int cacheduration = ((service.getCacheduration() == null) || service.getCacheduration().length() == 0) ? -1
						: Integer.parseInt(service.getCacheduration());
				// insert into cache
				if (isCachable) {
					// The postprocessed result, not the raw one from the Java class, is what gets
					// cached.
					ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputParams, result, cacheduration);
				}
			}
		}
		notifyConnectorOutputEvent(eventsObserverID, MiddlewareUtils.isResponsePassThrough(service),
				result, DataAdapterEventType.IntegrationServiceOutput);
		return result;
	}

	/**
	 * Actual execution of the service.
	 * @param service
	 * @param request
	 * @param response
	 * @param config
	 * @param inputParams
	 * @param result
	 * @return
	 * @throws ConnectorException
	 */
	protected Result executeService(Service service, DataControllerRequest request, DataControllerResponse response,
									HashMap<String, Object> config, HashMap<String, Object> inputParams,
									Result result) throws ConnectorException{

		String serviceId = service.getId();

		// Both names come from the config map built in execute; the instance is obtained through
		// ClassLoaderUtils for this service id and jar module.
		String methodName = (String)config.get("methodName");
		String className = (String)config.get("className");

		LOGGER.debug("class name : {} method name : {}", className, methodName);

		// Get the class instance

		String jarModule = MiddlewareUtils.getJarModuleNameFromService(service);
		Object jService = ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);
		try {
			/*
			 * 3 parameters are passed to Java Services. methodConfig(map with
			 * methodName and className) and InputParams (map of input parameters).
			 * request
			 */
			Object resultObj = null;
			// Slot 0 holds the config map and slot 1 the input parameters; slot 2 is not set.
			Object[] inParams = new Object[3];
			inParams[0] = config;
			inParams[1] = inputParams;

			// JavaService gets only the parameter array, JavaService2 also the request and
			// response; an instance of any other type leaves resultObj null.
			if (jService instanceof JavaService) {
				resultObj = ((JavaService)jService).invoke(methodName, inParams);
			} else if (jService instanceof JavaService2) {
				resultObj = ((JavaService2)jService).invoke(methodName, inParams, request, response);
			}
			if (resultObj == null) {
				LOGGER.error("Java service returned null result object for service {}", serviceId);
			}
			// A return value that is not a Result fails this cast and is reported as
			// CONNECTOR_CUSTOM_CODE_INVALID_RESULT, without calling the exception post-processors.
			result = (Result) resultObj;
		} catch (ClassCastException ex) {
			throw new ConnectorException(JavaConnector.NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT,
					new Object[]{"Java Service", serviceId});
		}catch (Throwable ex) {
			// Any other failure, Errors included, runs the exception post-processors with the
			// Throwable wrapped in an Exception and is then rethrown as
			// CONNECTOR_CUSTOM_CODE_ERROR.
			AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, new Exception(ex));
			throw new ConnectorException(JavaConnector.NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_ERROR,
					new Object[]{"Java Service", serviceId});
		}
		return result;
	}



	@Override
	public void setCallingProcessor(Processor processor) {
		// A processor of any other type leaves the stored delegate unchanged.
		if (processor instanceof ServiceDelegate) {
			svcDelegate = (ServiceDelegate) processor;
		}
	}

	/*
	 * Constructs IServiceInputHandler
	 * @return Object of IServiceInputHandler
	 */
	protected IServiceInputHandler getInputHandler() {
		// A new handler is made on each call; execute uses it to turn the request into input
		// parameters, and JavaScriptConnector replaces it.
		return new JavaInputHandler();
	}

	/*
	 * Return output handler
	 * @return IServiceOutputHandler
	 */
	protected IServiceOutputHandler getOutputHandler() {
		// A new handler on each call, applied by execute to a non-null Java result before
		// postprocessing.
		return new JavaOutputHandler();
	}

	/**
	 * This method returns ServiceDelegate
	 * @return
	 */
	public ServiceDelegate getSvcDelegate() {
		return svcDelegate;
	}

	/**
	 * This method sets the ServiceDelegate
	 * @param svcDelegate
	 */
	public void setSvcDelegate(ServiceDelegate svcDelegate) {
		this.svcDelegate = svcDelegate;
	}

	/**
	 * Runs only the postprocessors, passing null for the input parameters, and returns whatever
	 * Result they produce.
	 */
	protected Result invokePostProcessor(Service service,
	                                     DataControllerRequest request, DataControllerResponse response,
	                                     HashMap<String, Object> config, Result result) throws ConnectorException {

		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		return PostProcessUtils.execute(service, config, null,
				result, request, response, appVersion, this);
	}

	/**
	 * Runs the preprocessors on the given input map and returns whether the service should
	 * execute; exceptions propagate here without going to the exception post-processors.
	 */
	protected boolean invokePreProcessor(Service service,
		DataControllerRequest request, DataControllerResponse response,
		Map<String, Object> config, HashMap<String, Object> inputMap,
		Result result) throws ConnectorException {

		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		return PreProcessUtils.execute(service, config, inputMap,
																	 request, response, result, appVersion, this);
	}

}
