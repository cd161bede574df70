/*
 * Runs a service implemented as a JavaService2 class loaded from the service's jar module,
 * building an input map from request parameters and session attributes and returning the Result
 * the class produces. execute applies throttling and builds the config map, collects inputs, tries
 * the cache, runs pre-processing, then invokes the configured method under a backend timer. A
 * non-null Result then goes through the output handler and post-processing before being cached.
 * The same input map is passed to the cache lookup, the pre-processors, the invoked method and the
 * cache insert, so it must be complete before the lookup.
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
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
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

import org.apache.log4j.Logger;

public class JavaConnector2 implements Connector {
	
	private static final Logger LOGGER = Logger.getLogger(JavaConnector2.class);

	@SuppressWarnings("unchecked")
	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorException {
		LOGGER.debug("Execute Service Called");
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		// Checked first, so throttling is evaluated before the config is built, the class is
		// loaded or any input is read.
		ThrottleUtil.checkThrottled(serviceMetadata, request);
		Map<String, Object> config = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
		// Request-specific entries are added on top of the service config; methodName and
		// className below are read from the merged map.
		MiddlewareUtils.populateAdditionalConfig(serviceMetadata, request, config);
		HashMap<String, Object> inputParams = new HashMap<>();
		Result result = new Result();

		String serviceId = service.getId();
		String methodName = (String)config.get("methodName");
		String className = (String)config.get("className");
		LOGGER.debug("class name : "+className+" method name : "+methodName);

		String jarModule = MiddlewareUtils.getJarModuleNameFromService(service);
		// The instance is resolved by service id, jar module and class name; a class that is not a
		// JavaService2 fails here with a ClassCastException.
		JavaService2 jService = (JavaService2) ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);

		Session session = request.getSession(false);
		// A missing session is only logged here; it becomes an error (code 6000) below only if
		// some param takes its value from the session.
		if(session==null){
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector "+serviceId);
		}
		// With distributed sessions the cache id is handed to the service as an input param
		if(CacheUtils.isSesionDistributed()){
			LOGGER.debug("Session is distributed");
			String cacheId = (String) request.getAttribute("cacheid");
			LOGGER.debug("Cacheid provided form middleware to scraper as a input param "+cacheId);
			inputParams.put("cacheid", cacheId);
		}
		
		ArrayList<Param> params = service.getServiceInput().getParams();
		if (params != null) {
			int size = params.size();
			LOGGER.debug("Param Size : " + size);
			for (int i = 0; i < size; i++) {
				Param param = (Param) params.get(i);
				String source = param.getSource();
				String paramName = param.getName();
				LOGGER.debug("Param Source : "+source+" Name: "+paramName);
				// A null, empty or whitespace-only source counts as "request", so a source of "  "
				// reads the request parameter of the same name.
				if(source == null || source.trim().length() == 0 || "request".equals(source)) {
					
					String paramValue = request.getParameter(paramName);
					MaskUtils.logDebugWithMasking("Param", paramName, paramValue);
					inputParams.put(paramName, paramValue);
	            } else if("session".equals(source)) {
	            	if ( session == null ) {
	    	            LOGGER.error("Error Code: MW6000: Session expired or doesnt exist where as source is mentioned as session for the param - " + paramName);
	    	            throw new ConnectorException(service.getServiceType(), "6000",
	    	                    "Session expired or doesnt exist where as source is mentioned as session for service " + serviceId);
	    	        }
	            	// The session attribute is stored as the raw object, not converted to a
	            	// string, so non-string values reach the service unchanged; only the log line
	            	// uses String.valueOf.
	            	Object paramValue = (Object) session.getAttribute(paramName);
	            	MaskUtils.logDebugWithMasking("Param", paramName, String.valueOf(paramValue));
	   	        	inputParams.put(paramName, paramValue);
	            } else {
	            	LOGGER.error("Invalid source to the param for  "+paramName+" of service "+serviceId);
	            	throw new ConnectorException("javaConnector", "7001", "Invalid source to the param for  "+paramName+" of service "+serviceId);
	            }
			}
		}
		boolean isCachable = service.isCachable();
		Object resultFromCache = null;
		// The lookup runs only for cachable services; a hit returns before pre-processing and
		// invocation, so neither runs for cached calls.
		if(isCachable && (resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParams, response)) != null){
			return (Result)resultFromCache;
		}
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		// When pre-processing returns false the method is never invoked and the Result passed to
		// the pre-processors is returned as it is.
		boolean excuteService = PreProcessUtils.execute(service, config, inputParams, request, response, result, appVersion);
		if(excuteService){
			Object[] inParams = new Object[3];
			inParams[0] = config;
			inParams[1] = inputParams;
			Object resultObj = null;
			try{
				// Try-with-resources closes the timer even when invoke throws, so backend time is
				// recorded for failed calls too.
				try(MWMetricsTimer timer =
							new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
					resultObj = jService.invoke(methodName, inParams, request, response);
				}
			}catch (Exception ex) {
				AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
				MaskUtils.maskTrace("operation cannot be invoked " + className + " and method " + methodName, ex);
				throw new ConnectorException("Java Connector", "8004", "Error occurred while invoking Java Service "+serviceId, ex);
			}catch (NoClassDefFoundError e) {
				AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, new Exception(e));
				MaskUtils.maskTrace("operation cannot be invoked " + className + " and method " + methodName, new Exception(e));
				throw new ConnectorException("Java Connector", "8004", "NoClassDefFoundError occurred while invoking Java Service "+serviceId);
			}
			// A null return is only logged: result becomes null, output handling, post-processing
			// and caching are skipped, and execute returns null.
			if(resultObj==null){
				LOGGER.error(serviceId+" returned with null object, please create 'Result' object and return.");
			}
			try{
				result = (Result)resultObj;
			}catch (ClassCastException ex) {
				LOGGER.error("Invalid Result object returned on method invocation : "+className+"/"+methodName, ex);
				throw new ConnectorException("Java Connector", "8008", "Invalid Result object returned on invoking Java Service "+serviceId, ex);
			}
			if(result != null){
				// Output handling runs before post-processing, and the post-processed Result is
				// the one that is cached and returned.
				getOutputHandler().processOutput(service, request, response, result);
				result = PostProcessUtils.execute(service, config, result, request, response, appVersion);
				// An empty or missing duration gives -1, while "300" gives 300; a non-numeric
				// value makes Integer.parseInt throw NumberFormatException.
				int cacheduration =service.getCacheduration()!=null&& service.getCacheduration().length()!=0?Integer.parseInt(service.getCacheduration()):-1;				
				if(isCachable){
					ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputParams, result, cacheduration);
				}
			}
		}
		return result;
	}

	@Override
	public void setCallingProcessor(Processor processor) {
	}
	protected IServiceInputHandler getInputHandler(){
		return new JavaInputHandler();
	}
	
	protected IServiceOutputHandler getOutputHandler(){
		return new JavaOutputHandler();
	}
}
