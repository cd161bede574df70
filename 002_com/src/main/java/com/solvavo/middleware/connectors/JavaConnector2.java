/*
 * Runs a JavaService2 class as an integration service, building its input parameters directly from
 * the service's declared params rather than through an input handler. execute loads the class
 * named by the config, reads each param from the request or the session, adds a cache id when
 * sessions are distributed, and returns a cached Result on a hit. Otherwise the preprocessors
 * decide whether invoke runs; a Result it returns goes through the output handler, the
 * postprocessors and the cache, and input and output events bracket the whole call.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEventType;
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
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JavaConnector class is a connector to connect to Java method
 * 
 */
public class JavaConnector2 extends AbstractAdapterEventNotifier implements Connector {

	private static final Logger LOGGER = LogManager.getLogger(JavaConnector2.class);

	/**
	 * Main execute of the connector
	 *
	 * @param service the service to execute
	 * @param request contains the Request details
	 * @param response contains the Response details
	 * @return processed result
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Result execute(Service service,
		DataControllerRequest request, DataControllerResponse response) throws ConnectorException {

		LOGGER.debug("Execute Service Called");
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		ThrottleUtil.checkThrottled(serviceMetadata, request);

		Map<String, Object> config;
		config = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
		String eventsObserverID = MiddlewareUtils.getEventObserverID(request);
		notifyConnectorInputEvent(request, MiddlewareUtils.isRequestPassThrough(service), DataAdapterEventType.IntegrationServiceInput, eventsObserverID);

		MiddlewareUtils.populateAdditionalConfig(serviceMetadata, request, config);

		// Filled below from the declared params and, for distributed sessions, the cacheid request
		// attribute; the cache lookup and the Java call both receive this map.
		HashMap<String, Object> inputParams = new HashMap<>();
		Result result = new Result();

		String serviceId = service.getId();

		String methodName = (String) config.get("methodName");
		String className = (String) config.get("className");

		LOGGER.debug("class name : {} method name : {}", className, methodName);

		// Get the class instance

		String jarModule = MiddlewareUtils.getJarModuleNameFromService(service);
		// The cast runs outside any try, so a class that is not a JavaService2 fails here with a
		// ClassCastException rather than a ConnectorException.
		JavaService2 jService = (JavaService2) ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);
		// A missing session is only logged at this point; it turns into an error only when some
		// param has source session.
		Session session = request.getSession(false);
		if (session == null) {
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector {}", serviceId);
		}
		// cacheid is put in before the declared params, so a declared param named cacheid would
		// overwrite it.
		if (CacheUtils.isSesionDistributed()) {
			LOGGER.debug("Session is distributed");
			String cacheId = (String) request.getAttribute("cacheid");
			LOGGER.debug("Cacheid provided form middleware to scraper as a input param {}", cacheId);
			inputParams.put("cacheid", cacheId);
		}
		ArrayList<Param> params = service.getServiceInput().getParams();

		// A null param list leaves inputParams holding at most the cacheid.
		if (params != null) {
			int size = params.size();
			LOGGER.debug("Param Size : {}", size);

			for (int i = 0; i < size; i++) {
				Param param = params.get(i);

				String source = param.getSource();
				String paramName = param.getName();

				LOGGER.debug("Param Source : {} Name: {}", source, paramName);

				// For a blank or request source the value is the request parameter of the same
				// name, stored as returned.
				if (ConnectorUtils.isBlankOrRequestSource(source)) {
					String paramValue = request.getParameter(paramName);
					MaskUtils.logDebugWithMasking("Param", paramName, paramValue);
					inputParams.put(paramName, paramValue);

				} else if ("session".equals(source)) {

					// A session-sourced param needs a session; without one the whole call fails
					// with CONNECTOR_SESSION_NOT_EXIST.
					if (session == null) {
						throw new ConnectorException(service.getServiceType(), Opstatus.CONNECTOR_SESSION_NOT_EXIST, new Object[]{serviceId});

					} else {
						Object paramValue = session.getAttribute(paramName);
						MaskUtils.logDebugWithMasking("Param", paramName, String.valueOf(paramValue));
						inputParams.put(paramName, paramValue);
					}
				} else {
					// Any other source value aborts the call with CONNECTOR_INVALID_SOURCE_PARAM,
					// naming the param and the service.
					throw new ConnectorException(service.getServiceType(), Opstatus.CONNECTOR_INVALID_SOURCE_PARAM, new Object[]{paramName + " of service " + serviceId});
				}
			}
		}

		// check  if it is cachable
		boolean isCachable = service.isCachable();
		Object resultFromCache = null;
		// The lookup happens only after every param is read, so it sees the same inputs the Java
		// call would; a hit skips the preprocessors, invoke and the output event.
		if (isCachable && ((resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParams, response)) != null)) {
			return (Result) resultFromCache;
		}
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);

		// An exception from the preprocessors propagates as is, without the exception
		// post-processors.
		boolean excuteService = PreProcessUtils.execute(service, config, inputParams,
				request, response, result, appVersion, this);

		if (excuteService) {
			/*
			 * 3 parameters are passed to Java Services. methodConfig(map with
			 * methodName and className) and inputParams (map of input parameters).
			 * request
			 */
			Object[] inParams = new Object[3];
			// Slot 0 holds the config and slot 1 the input map; slot 2 is not set, and the request
			// and response reach invoke as separate arguments.
			inParams[0] = config;
			inParams[1] = inputParams;

			Object resultObj = null;
			try {
				// The timer wraps only invoke and is closed before either catch block below runs.
				try(MWMetricsTimer timer =new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
					resultObj = jService.invoke(methodName, inParams, request, response);
				}

			} catch (Exception ex) {
				// An Exception runs the exception post-processors and is rethrown as
				// CONNECTOR_CUSTOM_CODE_ERROR under the service type.
				AnnotationUtils.callPostProcessorOnException(request,response,config,result,inputParams,ex);
				throw new ConnectorException(service.getServiceType(), ex, Opstatus.CONNECTOR_CUSTOM_CODE_ERROR,
						new Object[]{"Java Service", serviceId});
			} catch (NoClassDefFoundError e) {
				AnnotationUtils.callPostProcessorOnException(request,response,config,result,inputParams,new Exception(e));
				throw new ConnectorException(service.getServiceType(), e, Opstatus.CONNECTOR_CUSTOM_CODE_ERROR,
						new Object[]{"Java Service", serviceId});
			}
			// A null return is only logged; it passes the cast below and makes execute skip output
			// handling, postprocessing and caching.
			if (resultObj == null) {
				LOGGER.error("{} returned with null object, please create 'Result' object and return.", serviceId);
			}

			try {
				// A returned object of another type is reported as
				// CONNECTOR_CUSTOM_CODE_INVALID_RESULT under the JavaConnector name.
				result = (Result) resultObj;
			} catch (ClassCastException ex) {
				throw new ConnectorException(JavaConnector.NAME, ex, Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT,
						new Object[]{"Java Service", serviceId});
			}
			if (result != null) {
				//process output
				getOutputHandler().processOutput(service, request, response, result);
				// Postprocessor exceptions propagate directly, and the postprocessed result is the
				// one that gets cached.
				result = PostProcessUtils.execute(service, config, inputParams,
						result, request, response, appVersion, this);
				// A null or empty duration gives -1 and "300" gives 300; text that is not an
				// integer makes Integer.parseInt throw.
				int cacheduration = ((service.getCacheduration() == null) || service.getCacheduration().length() == 0) ? -1
						: Integer.parseInt(service.getCacheduration());
				// insert into cache
				if (isCachable) {
					ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputParams, result, cacheduration);
				}

			}
		}
		// This event is not sent on a cache hit; when the preprocessors skip invoke, it carries
		// the Result that was handed to them.
		notifyConnectorOutputEvent(eventsObserverID, MiddlewareUtils.isResponsePassThrough(service), result, DataAdapterEventType.IntegrationServiceOutput);
		return result;
	}

	/**
	 * The calling processor is ignored, and this connector keeps no reference to it.
	 */
	@Override
	public void setCallingProcessor(Processor processor) {
		//do nothing
	}


	/*
	 * Constructs IServiceInputHandler
	 * @return Object of IServiceInputHandler
	 */
	protected IServiceInputHandler getInputHandler() {
		// A new handler on each call.
		return new JavaInputHandler();
	}

	/*
	 * Return output handler
	 * @return IServiceOutputHandler
	 */
	protected IServiceOutputHandler getOutputHandler() {
		// A new handler on each call, applied to a non-null result before postprocessing.
		return new JavaOutputHandler();
	}

}
