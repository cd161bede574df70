/*
 * Runs a Java service class named in a service definition and returns its Result. The execute
 * method builds a config map from the service's config params, decrypting password entries, and
 * returns early if a Result is already cached under the app and service ids. It then fetches or
 * creates the JavaService2 instance for the class name, adds request, session and device details
 * to the config, and gathers inputs from the request or session. After pre-processing it invokes
 * the named method with config, inputs and an output map, records timing, post-processes the
 * Result and caches it. Service instances are shared across calls through a static map guarded by
 * synchronization.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.logservice.LogService;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Java Connector2
 *
 */
public class JavaConnector2 implements Connector {

	private static final Logger logger = Logger.getLogger(JavaConnector2.class);

	/**
	 * Shared by every connector instance and thread, so each class name maps to one reused
	 * JavaService2; all access goes through getService under a lock on this map.
	 */
	private static HashMap<String, JavaService2> serviceMap = new HashMap<String, JavaService2>();
	
	/**
	 * Read once when the class loads, so a later change of log level does not turn debug output on
	 * or off here.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	/**
	 * @Method:execute()
	 * @param service
	 *            - service definition
	 * @param request
	 *            - request
	 * @param response
	 *            - response
	 * @return Result - Result object
	 * @throws ConnectorException
	 * @throws ConnectorInitializationException
	 */
	@Override
	public Result execute(Service service, DataControllerRequest request,
			DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {
		if (isDebug)
			logger.debug("Execute Service Called");

		HashMap config = new HashMap();

		HashMap<String, Object> inputParams = new HashMap<String, Object>();

		Result result = new Result();

		boolean passEncrypted = true;
		
		// A null or empty flag defaults to true, so passwords are decrypted unless the service
		// says otherwise; parseBoolean gives true only for "true" in any case, so "yes" yields
		// false.
		passEncrypted = service.getPasswordEncrypted() != null
				&& service.getPasswordEncrypted().length() != 0 ? Boolean
				.parseBoolean(service.getPasswordEncrypted()) : true;

		ArrayList<ConfigParam> cparams = service.getServiceConfig()
				.getServiceConfig();
		// get properties for each service
		for (Iterator itr = cparams.iterator(); itr.hasNext();) {
			ConfigParam param = (ConfigParam) itr.next();

			// Only these four exact, case-sensitive names are treated as passwords; every other
			// config param is copied as is.
			if (param.getName().equals("pwd")
					|| param.getName().equals("proxypwd")
					|| param.getName().equals("password")
					|| param.getName().equals("proxypassword")) {

				if(passEncrypted){
					String decodedValue = EncryptDecryptText
							.decryptText(param.getValue());
					config.put(param.getName(), decodedValue);
				} else {
					config.put(param.getName(), param.getValue());
				}
			} else {

				config.put(param.getName(), param.getValue());
			}

		}

		// cache mechanism
		// if a result is already cached, return it and exit this method

		String appId = request.getParameter("appID");
		// Results are cached under appId + "-" + serviceId, e.g. "A1-getRates", with no input
		// values in the key, so one cached Result serves every call for that pair; a missing appID
		// gives "null-getRates".
		String serviceId = service.getId();

		boolean cacheResults = service.isCachable();
		ResultCache rcache = null;
		if (cacheResults) {
			rcache = ResultCacheImpl.getInstance();
			if (rcache != null) {
				// A cache hit returns before the service class is resolved, so pre-processing,
				// timing, logging and post-processing are all skipped.
				if (rcache.retrieveFromCache(appId + "-" + serviceId) != null) {
					result = (Result) rcache.retrieveFromCache(appId + "-"
							+ serviceId);
					return result;
				}
			}
		}
		// running the service
		// for java connector we need class name as well as method name

		String methodName = (String) config.get("methodName");
		String className = (String) config.get("className");
		if (isDebug)
			logger.debug("class name : " + className + " method name : "
					+ methodName);

		JavaService2 jService = null;
		try {
			// Failures while resolving the class and a null instance both surface as error 8018.
			jService = getService(className);
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			throw new ConnectorException("Java Connector", "8018",
					"Unable to instantiate Object for the given Java service.");
		}
		if (jService == null) {
			logger.error("Unable to create object for classname:" + className);
			throw new ConnectorException("Java Connector", "8018",
					"Unable to instantiate Object for the given Java service.");
		}
		
		// Passing false means no session is created, so session is null for callers without one;
		// debug and device fields are then skipped, and session-sourced params fail below.
		Session session = request.getSession(false);

		if (session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}

		// Used only on the non-sms path, which reads the request id and user agent from the
		// servlet request.
		HttpServletRequest req = (HttpServletRequest) request
				.getOriginalRequest();

		if (isDebug) {

			logger.debug("APP_ID " + request.getParameter("appID"));
			logger.debug("SERVICE_ID " + request.getParameter("serviceID"));
			

			if (session != null) {

				if ("sms".equals(request.getParameter("channel"))) {

					logger.debug("REQUEST_ID "
							+ request.getAttribute("requestID"));
					logger.debug("SESSION_ID " + session.getId());

				} else {

					logger.debug("REQUEST_ID "+ req.getAttribute("requestID"));
					logger.debug("SESSION_ID " + session.getId());
					logger.debug("DEVICE_ID "+ session.getAttribute("deviceID"));
					logger.debug("DEVICE_WIDTH "+ session.getAttribute("deviceWidth"));
					logger.debug("DEVICE_HEIGHT "+ session.getAttribute("deviceHeight"));

					if (req.getHeader("user-agent") != null) {
						logger.debug("USER_AGENT "+ req.getHeader("user-agent"));
					} else {
						logger.debug("USER_AGENT is null");
					}
				}
			}

			logger.debug("CHANNEL " + request.getParameter("channel"));
		}

		// These keys are put after the config params, so they replace any config param of the same
		// name.
		config.put("appID", request.getParameter("appID"));
		config.put("serviceID", request.getParameter("serviceID"));

		// For sms the request id comes from the DataControllerRequest attribute and no device or
		// user-agent details are added.
		if ("sms".equals(request.getParameter("channel"))) {

			config.put("requestID",
					request.getAttribute("requestID"));

			if (session != null) {
				config.put("SESSIONID", session.getId());
			}
		} else {

			config.put("requestID",
					req.getAttribute("requestID"));
			if (session != null) {
				config.put("SESSIONID", session.getId());
				// deviceID must be stored as an Integer and the width and height as Strings, or
				// these casts throw ClassCastException.
				Integer deviceID = (Integer) session
						.getAttribute("deviceID");
				if (deviceID != null) {
					config.put("deviceID",
							session.getAttribute("deviceID"));
				}
				String dWidth = (String) session
						.getAttribute("deviceWidth");
				if (dWidth != null) {
					config.put("deviceWidth", dWidth);
				}

				String dHeight = (String) session
						.getAttribute("deviceHeight");
				if (dHeight != null) {
					config.put("deviceHeight", dHeight);
				}

				String useragent = req.getHeader("user-agent");
				if (useragent != null) {
					config.put("useragent", useragent);
				}
			}
		}

		// Put even when the request has no channel, in which case the value is null.
		config.put("channel", request.getParameter("channel"));

		// pass the input values as a hashmap
		// send configuration params as well
		ArrayList<Param> params = service.getServiceInput().getParams();
		if (params != null) {

			int size = params.size();

			if (isDebug)
				logger.debug("Param Size : " + size);

			for (int i = 0; i < size; i++) {

				// source will be either a request/session. If its session, get
				// it from session otherwise, get it from request
				Param param = params.get(i);
				// A blank or "request" source reads a request parameter, "session" reads a session
				// attribute, and anything else, including "Request" since the match is
				// case-sensitive, fails with 7001.
				String source = param.getSource();
				String paramName = param.getName();

				if (isDebug)
					logger.debug("Param Source : " + source + " Name: "
							+ paramName);

				
				if (source == null || source.trim().length() == 0
						|| ("request").equals(source)) {
					String paramValue = request
							.getParameter(paramName);
					if (isDebug) {
						// Names in the validation listener's key list have their values masked in
						// debug output.
						if(MiddlewareValidationListener.getKeyList().contains(paramName)) {
							
							logger.debug("Param Value : "
									+ MiddlewareUtils.maskString(paramValue));
							
						} else {
							
							logger.debug("Param Value : "
									+ paramValue);
						}
					}
					inputParams.put(paramName, paramValue);

				} else if ("session".equals(source)) {

					// source is session but no session exists,
					// throw exception
					if (session == null) {
						logger.error("Error Code: MW6000: Session expired or doesnt exist where as source is mentioned as session for the param - "
								+ paramName);
						throw new ConnectorException(
								service.getServiceType(),
								"6000",
								"Session expired or doesnt exist where as source is mentioned as session.");
					}

					Object paramValue = session.getAttribute(paramName);
					if (isDebug) {
						// Masking applies only to String attributes; other session objects are
						// logged through their toString.
						if (MiddlewareValidationListener.getKeyList().contains(paramName) && session.getAttribute(paramName) instanceof String)
						{
							logger.debug("Param Value : "
									+ MiddlewareUtils.maskString((String) paramValue));
						} else {
							logger.debug("Param Value : "
									+ paramValue);
						}

					}
					inputParams.put(paramName, paramValue);

				} else {
					logger.error("MW7001: Invalid source type "
							+ source
							+ " for param "
							+ param
							+ " while preparing request for scraping service.");
					throw new ConnectorException("javaConnector", "7001",
							"Invalid source to the param.");
				}

			}
		}

		// When pre-processing returns false the service is not invoked, and the Result passed to
		// the pre-processor is returned without post-processing or caching.
		boolean excuteService = PreProcessUtils.execute(config, inputParams,
				request, result);
		if (excuteService) {

			// The method receives config, inputs and an output map at indexes 0, 1 and 2; the
			// service may report its own time under "serviceExecTime" in the output map.
			Object[] inParams = new Object[3];

			inParams[0] = config;
			inParams[1] = inputParams;
			HashMap outParams = new HashMap();
			outParams.put("serviceExecTime", "");
			inParams[2] = outParams;
			Object resultObj = null;
			try {
				// Invoke method on the Object
				long startTime = System.currentTimeMillis();
				resultObj = jService.invoke(methodName, inParams, request, response);
				long endTime = System.currentTimeMillis();
				long serviceTime = endTime - startTime;
				String strTimeTaken = null;
				// The output map is read back from the array so a map the service put in its place
				// is seen. A digits-only value replaces the measured time: measured 120 ms with
				// "45" reported logs 45; "-5" or "4.5" fails isNumeric and keeps 120.
				outParams = (HashMap) inParams[2];
				strTimeTaken = (String) outParams.get("serviceExecTime");
				if (!StringUtils.isBlank(strTimeTaken)
					&& StringUtils.isNumeric(strTimeTaken)) {
					serviceTime = Long.parseLong(strTimeTaken);
				}
				if(isDebug)
					logger.debug("Execution Times :Total=" + (endTime - startTime) + ",Service="
						+ serviceTime);
				MiddlewareUtils.updateServiceTimeToRequest(request,
						serviceTime, service.getId());
				// The time is logged under the JavaConnector class name string.
				LogService
						.logService(request,
								"com.solvavo.middleware.connectors.JavaConnector",
								serviceTime + "");
			} catch (Exception ex) {
				// Any exception in this block, including from timing or logging, becomes error
				// 8004.
				MiddlewareUtils.maskTrace("operation cannot be invoked " + className
						+ " and method " + methodName, ex);
				throw new ConnectorException("Java Connector", "8004",
						"Error occurred while invoking Java Service.");
			}

			try {
				// A null resultObj passes the cast and leads to a null Result being returned.
				result = (Result) resultObj;
			} catch (ClassCastException ex) {
				logger.error(
						"Invalid Result object returned on method invocation : "
								+ className + "/" + methodName, ex);
				throw new ConnectorException(
						"Java Connector",
						"8008",
						"Invalid Result object returned on invoking Java Service.");
			}
			// A null Result skips post-processing and caching and is returned as null.
			if (result != null) {

				result = PostProcessUtils.execute(config, result,
						request);

				// A blank duration gives -1; a non-numeric one throws NumberFormatException, which
				// this method does not catch.
				int cacheduration = service.getCacheduration() != null
						&& service.getCacheduration().length() != 0 ? Integer
						.parseInt(service.getCacheduration()) : -1;

				// rcache is only set when caching is enabled, so this also guards the case where
				// getInstance returned null.
				if (cacheResults && rcache != null) {

					rcache.insertIntoCache(appId + "-" + serviceId, result,
							cacheduration);
				}

			}
		}

		return result;

	}

	/**
	 * getService
	 * 
	 * @param className
	 *            - java class name
	 * @return JavaService2 - JavaService2 object
	 * @throws Exception
	 *             Exception object
	 *
	 */
	private JavaService2 getService(String className)
			throws Exception {

		JavaService2 jService2 = null;

		// The check and the factory call run under one lock, so two threads asking for a new class
		// name do not both create an instance, at the cost of serializing every lookup.
		synchronized (serviceMap) {
			if (serviceMap.containsKey(className)) {
				jService2 = serviceMap.get(className);
			} else {
				jService2 = getServicefromFactory(className);
			}
		}
		return jService2;
	}

	/**
	 * getServicefromFactory
	 * 
	 * @param className
	 *            - java class name
	 * @return JavaService2 - JavaService2 object
	 * @throws Exception
	 *             Exception object
	 *
	 */
	private JavaService2 getServicefromFactory(String className)
			throws Exception {

		// A null from the factory is not stored, so a later call for the same class name tries the
		// factory again.
		JavaService2 jService;
		JavaServiceFactory jsf = JavaServiceFactory.getInstance();
		jService = jsf.getService2(className);
		if (jService != null) {
			serviceMap.put(className, jService);
		} else {
			logger.error(className + ": Class Not Found in library PATH");
		}
		return jService;
	}

	/**
	 * Left empty; this connector makes no use of the calling processor.
	 */
	@Override
	public void setCallingProcessor(Processor processor) {
		//Not required in Java connector
	}
}
