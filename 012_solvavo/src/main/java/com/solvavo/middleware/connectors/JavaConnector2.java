/*
 * Runs a configured Java service class for one middleware request and returns its Result. The flow
 * is: build the config, apply throttling, gather inputs from the request or session, answer from
 * the result cache if possible, run pre-processing, invoke the service method, then apply output
 * handling, post-processing and caching. Service instances are resolved by class name through a
 * factory and kept in a static map shared by every connector instance, guarded by the class lock.
 * Failures while resolving the class, reading inputs or invoking the method are rethrown as
 * ConnectorException with codes 8018, 6000, 7001, 8004 or 8008.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.JavaInputHandler;
import com.solvavo.middleware.connectors.io.JavaOutputHandler;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.throttle.Throttle;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JavaConnector2 implements Connector{

	private static final Logger LOGGER = Logger.getLogger(JavaConnector2.class);
	/**
	 * Shared across all instances and threads. It is read and written only under the
	 * JavaConnector2.class lock in getService, so no other path may touch it without that lock.
	 */
	private static HashMap<String, JavaService2> serviceMap = new HashMap<>();
	/**
	 * Read once at class load, so a later change to the logger level does not switch the value
	 * logging and masking inside execute on or off.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();

	@Override
	public Result execute(Service service, DataControllerRequest request,
			DataControllerResponse response) throws ConnectorInitializationException, ConnectorException {
		
		LOGGER.debug("Execute Service Called");
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		Map<String,Object> config = MiddlewareUtils.populateConfigMap(service,serviceMetadata);
		MiddlewareUtils.populateAdditionalConfig(serviceMetadata, request, config);
		HashMap<String, Object> inputParams = new HashMap<>();
		Result result = new Result();
	
		// Runs before the service class is resolved or any input is read, so a throttled call does
		// none of that work.
		Throttle.checkThrottled(service, request, ThrottleUtil.getConfigParams(config));

		String serviceId = service.getId();
		String methodName = (String)config.get("methodName");
		String className = (String)config.get("className");
		LOGGER.debug("class name : "+className+" method name : "+methodName);

		JavaService2 jService = null;
		// Any exception from the lookup, including a factory object that is not a JavaService2,
		// surfaces as code 8018 with the cause attached; a null lookup result is also 8018 but has
		// no cause.
		try {
			jService = getService(className);
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			throw new ConnectorException("Java Connector", "8018", "Unable to instantiate Object for "+className+" given Java service "+serviceId, ex);
		}
		if(jService == null){
			LOGGER.error("Unable to create object for classname:" + className);
			throw new ConnectorException("Java Connector", "8018", "Unable to instantiate Object for "+className+" given Java service "+serviceId);
		}
		
		// Passing false means no session is created here; a missing session is only logged now and
		// fails the call only if some param takes its value from the session.
		Session session = request.getSession(false);
		if(session == null){
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector "+serviceId);
		}
		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()){
			String cacheId = (String) request.getAttribute("cacheid");
			LOGGER.debug("Cacheid provided form middleware to scraper as a input param "+cacheId);
			// Put before the declared params, so a declared param named "cacheid" overwrites this
			// value.
			inputParams.put("cacheid", cacheId);
		}
		ArrayList<Param> params = service.getServiceInput().getParams();
		if (params != null) {
			int size = params.size();
			LOGGER.debug("Param Size : "+size);
			for (int i = 0; i < size; i++) {
				Param param = params.get(i);
				String source = param.getSource();
				String paramName = param.getName();
				
				LOGGER.debug("Param Source : "+source+" Name: "+paramName);
				
				// A null, empty or whitespace-only source is treated as "request", so a source of
				// "  " reads the request parameter.
				if((source == null) || (source.trim().length() == 0) || "request".equals(source)){
					String paramValue = request.getParameter(paramName);
					if (isDebug) {
						// Names in the validation listener's key list have their values masked in
						// the debug log; the real value still goes into inputParams.
						if(MiddlewareValidationListener.getKeyList().contains(paramName)){ //To mask value of secure inputs 
							LOGGER.debug("Param Value : "+MiddlewareUtils.maskString(paramValue));
						}else{
							LOGGER.debug("Param Value : "+paramValue);
						}
					}
					inputParams.put(paramName, paramValue);
				}else if("session".equals(source)){
					if(session==null){
						LOGGER.error("Error Code: MW6000: Session expired or doesnt exist where as source is mentioned as session for the param - "+paramName);
						throw new ConnectorException(service.getServiceType(),"6000","Session expired or doesnt exist where as source is mentioned as session for service "+serviceId);
					}
					Object paramValue = session.getAttribute(paramName);
					if (isDebug) {
						// Masking applies only when the session value is a String; values of other
						// types are logged as they are even for listed names.
						if(MiddlewareValidationListener.getKeyList().contains(paramName) && session.getAttribute(paramName) instanceof String){
							LOGGER.debug("Param Value : "+MiddlewareUtils.maskString((String)paramValue));
						}else {
							LOGGER.debug("Param Value : "+paramValue);
						}
					}
					inputParams.put(paramName, paramValue);
				} else {
					LOGGER.error("Invalid source to the param for  "+paramName+" of service "+serviceId);
					throw new ConnectorException("javaConnector", "7001", "Invalid source to the param for  "+paramName+" of service "+serviceId);
				}					
			}
		}
		String appId = serviceMetadata.getAppId();	
		String apiVersion = serviceMetadata.getVersion();		
		if (StringUtils.isBlank(apiVersion)) {
			apiVersion = MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);
		}
		boolean cacheResults = service.isCachable();
		Object resultFromCache = null;
		// The cache is keyed on the gathered inputs and checked before pre-processing, so a hit
		// skips pre-processing, invocation, output handling and post-processing.
		if (cacheResults) {
			if ((resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParams)) != null) {
				return (Result) resultFromCache;
			}
		}
		boolean excuteService = PreProcessUtils.execute(config, inputParams, request, response, result);
		// When the pre-processor returns false, the service is not invoked and the Result passed
		// to the pre-processor is returned without being cached.
		if (excuteService) {
			Object inParams[] = new Object[3];
			inParams[0] = config;
			inParams[1] = inputParams;
			// Seeded with an empty "serviceExecTime" so the service can report its own duration;
			// inParams[2] is read back after the call in case the service replaced the map.
			HashMap outParams = new HashMap();
			outParams.put("serviceExecTime", "");
			inParams[2] = outParams;
			Object resultObj = null;
			Long startTime = System.currentTimeMillis();
			long serviceTime = 0;
			try {
				resultObj = jService.invoke(methodName, inParams, request, response);
				serviceTime = System.currentTimeMillis() - startTime;
				
				String strTimeTaken = null;
				outParams=(HashMap)inParams[2];
				strTimeTaken= (String)outParams.get("serviceExecTime");
				// Only a digits-only value replaces the measured time: "250" gives 250 ms, while
				// "12.5" or "-3" fail isNumeric and the wall-clock time is kept.
				if (!StringUtils.isBlank(strTimeTaken) && StringUtils.isNumeric(strTimeTaken)) {
					serviceTime = Long.parseLong(strTimeTaken);
				}
				LOGGER.debug("Execution Times :Total=" + serviceTime + ",Service=" + serviceTime);
			} catch (Exception ex) {
				AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
				serviceTime = System.currentTimeMillis() - startTime;
				MiddlewareUtils.maskTrace("operation cannot be invoked " + className + " and method " + methodName, ex);
				throw new ConnectorException("Java Connector",
						"8004", "Error occurred while invoking Java Service " + serviceId, ex);

			} catch (java.lang.NoClassDefFoundError e) {
				AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, new Exception(e));
				serviceTime = System.currentTimeMillis() - startTime;
				MiddlewareUtils.maskTrace("operation cannot be invoked " + className + " and method " + methodName, new Exception(e));
				throw new ConnectorException("Java Connector", "8004", "NoClassDefFoundError occurred while invoking Java Service " + serviceId);
			} finally {
				// Runs on success and on both caught failures; any other Error leaves serviceTime
				// at 0 when it is recorded.
				MetricsUtils.updateServiceTimeToMetricsBean(request, serviceTime, "serviceTimeInMillis");
				KonyAppFactory.getLogService().logService(request, "com.solvavo.middleware.connectors.JavaConnector",
						serviceTime + "");
			}
			if (resultObj == null) {

				LOGGER.error(serviceId
						+ " returned with null object, please create 'Result' object and return.");
			}
			try {
				// A null return casts without error, so result becomes null and the block below is
				// skipped, making execute return null.
				result = (Result)resultObj;
			} catch (ClassCastException ex) {
				LOGGER.error(
						"Invalid Result object returned on method invocation : " +className+"/"+methodName, ex);
				throw new ConnectorException("Java Connector", "8008","Invalid Result object returned on invoking Java Service "+serviceId, ex);
			}
			if(result != null) {
				getOutputHandler().processOutput(service, request, response, result);
				result = PostProcessUtils.execute(config, result, request, response);
				// A null or empty duration becomes -1, and "300" becomes 300; the value is
				// computed even when caching is off.
				int cacheduration = (service.getCacheduration() != null && service.getCacheduration().length() != 0) ? Integer.parseInt(service.getCacheduration()) : -1;
				if (cacheResults) {
					// The stored result is the post-processed one, so cache hits return the same
					// shape as a fresh call.
					ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputParams, result, cacheduration);
				}
			}
		}
		return result;
	}

	@Override
	public void setCallingProcessor(Processor p) {
		//Intentionally do nothing
	}
	
	/**
	 * Locks on JavaConnector2.class because serviceMap is a plain HashMap shared across threads. A
	 * class name is looked up in the factory only until it returns a non-null instance.
	 */
	private JavaService2 getService(String className) throws Exception {
		JavaService2 jService2 = null;
		synchronized (JavaConnector2.class) {
			// Only non-null instances are ever put, so a hit always yields a usable service; the
			// factory call stays inside the lock, so first lookups for different classes wait on
			// each other.
			if (serviceMap.containsKey(className)) {
				jService2= serviceMap.get(className);
			} else {
				jService2 = getServicefromFactory(className);
			}
		}
		
		return jService2;
	}
	
	/**
	 * Writes serviceMap, so it must only be called while holding the JavaConnector2.class lock, as
	 * getService does.
	 */
	private JavaService2 getServicefromFactory(String className) throws Exception {
		JavaServiceFactory jsf = JavaServiceFactory.getInstance();
		JavaService2 jService = (JavaService2) jsf.getService(className);
		if (jService != null) {
			serviceMap.put(className, jService);
		} else {
			LOGGER.error(className + ": Class Not Found in library PATH");
		}
		return jService;
	}
	
	protected IServiceInputHandler getInputHandler() {
		return new JavaInputHandler();
	}
	
	/**
	 * A new handler is made on each call; subclasses can override this to change how results are
	 * processed before post-processing.
	 */
	protected IServiceOutputHandler getOutputHandler() {
		return new JavaOutputHandler();
	}
}
