/*
 * Runs a configured Java service for one middleware request and returns its Result. It builds a
 * config map from the service's deploy settings, decrypting password-like entries, and may return
 * a Result cached under appID and service id. Otherwise it resolves a JavaService2 by class name
 * and reuses instances through a static map. It gathers request, session and device context plus
 * the declared input params, and runs the pre-processor. It then invokes the named method with
 * config, inputs and an out-map, records timing, and runs the post-processor before caching the
 * Result.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JavaConnector2 implements Connector {

	private static final Logger logger = Logger.getLogger(JavaConnector2.class);
	/**
	 * Shared by every connector instance and keyed by class name; entries are added only in
	 * getServicefromFactory and read in getService.
	 */
	private static HashMap<String, JavaService2> serviceMap = new HashMap<String, JavaService2>();
	/**
	 * Evaluated once when the class loads, so later changes to the logger level do not switch
	 * these debug branches on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	@Override
	public Result execute(Service service, DataControllerRequest request,
			DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {

		if (isDebug) {
			MiddlewareUtils.logDebug(logger, "Execute Service Called");
		}

		HashMap config = new HashMap();
		HashMap<String, Object> inputParams = new HashMap<String, Object>();

		Result result = new Result();
		// Defaults to true, so stored passwords are decrypted unless the service says otherwise;
		// Boolean.parseBoolean yields false for anything but "true" in any case, so "yes" also
		// turns decryption off.
		boolean passEncrypted = true;

		if (service.getPasswordEncrypted() != null
				&& service.getPasswordEncrypted().length() != 0)
			passEncrypted = Boolean.parseBoolean(service.getPasswordEncrypted());

		// get the deploy configuration step by step
		ArrayList<ConfigParam> cparams = service.getServiceConfig()
				.getServiceConfig();
		Iterator itr = cparams.iterator();
		while (itr.hasNext()) {

			ConfigParam param = (ConfigParam) itr.next();
			// Only these four names count as secrets; every other config entry is copied as-is.
			if (param.getName().equals("pwd")
					|| param.getName().equals("proxypwd")
					|| param.getName().equals("password")
					|| param.getName().equals("proxypassword")) {

				if (passEncrypted) {
					String decodedValue = EncryptDecryptText.decryptText(param
							.getValue());
					config.put(param.getName(), decodedValue);
				} else {
					config.put(param.getName(), param.getValue());
				}
			} else {
				config.put(param.getName(), param.getValue());
			}
		}

		// check the cache
		String appId = request.getParameter("appID");
		// Results are cached under appId + "-" + serviceId, e.g. appID "A1" and service "getRates"
		// give "A1-getRates"; a missing appID parameter gives a key starting with "null-".
		String serviceId = service.getId();

		boolean cacheResults = service.isCachable();

		ResultCache rcache = null;
		if (cacheResults) {

			rcache = ResultCacheImpl.getInstance();
			// A cache hit returns at once, skipping service lookup, pre- and post-processing,
			// timing and logging.
			if (rcache != null
					&& rcache.retrieveFromCache(appId + "-" + serviceId) != null) {
				result = (Result) rcache.retrieveFromCache(appId + "-"
						+ serviceId);
				return result;
			}
		}
		// all the required information is set hence call the actual java api's

		String methodName = (String) config.get("methodName");
		String className = (String) config.get("className");

		if (isDebug) {
			MiddlewareUtils.logDebug(logger, "class name : " + className
					+ " method name : " + methodName);
		}

		JavaService2 jService = null;
		try {
			// Any exception from the lookup becomes error 8018 with the cause attached; a null
			// lookup result is also reported as 8018, just without a cause.
			jService = this.getService(className);
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			throw new ConnectorException(
					"Java Connector",
					"8018",
					"Unable to instantiate Object for " + className
							+ " given Java service " + serviceId, ex);
		}

		if (jService == null) {
			MiddlewareUtils.logError(logger,
					"Unable to create object for classname:" + className);
			throw new ConnectorException("Java Connector", "8018",
					"Unable to instantiate Object for " + className
							+ " given Java service " + serviceId);
		}

		// A missing session is only logged here; execution continues, and only params whose source
		// is "session" fail later with 6000.
		Session session = request.getSession(false);

		if (session == null) {
			MiddlewareUtils
					.logError(
							logger,
							"Very rare scenario. Did not find an exisitng session when in scrapping connector "
									+ serviceId);
		}

		// May be null, so each use below is guarded.
		HttpServletRequest req = (HttpServletRequest) request
				.getOriginalRequest();
		if (isDebug) {
			MiddlewareUtils.logDebug(logger,
					"APP_ID " + request.getParameter("appID"));
			MiddlewareUtils.logDebug(logger,
					"SERVICE_ID " + request.getParameter("serviceID"));
			if (session != null) {
				if ("sms".equals(request.getParameter("channel"))) {
					MiddlewareUtils.logDebug(logger,
							"REQUEST_ID " + request.getAttribute("requestID"));
					MiddlewareUtils.logDebug(logger,
							"SESSION_ID " + session.getId());
				} else {
					MiddlewareUtils.logDebug(logger,
							"REQUEST_ID " + req.getAttribute("requestID"));
					MiddlewareUtils.logDebug(logger,
							"SESSION_ID " + session.getId());
					MiddlewareUtils.logDebug(logger,
							"DEVICE_ID " + session.getAttribute("deviceID"));
					MiddlewareUtils.logDebug(logger,
							"DEVICE_WIDTH "
									+ session.getAttribute("deviceWidth"));
					MiddlewareUtils.logDebug(logger,
							"DEVICE_HEIGHT "
									+ session.getAttribute("deviceHeight"));
					if (req != null && req.getHeader("user-agent") != null)
						MiddlewareUtils.logDebug(logger,
								"USER_AGENT " + req.getHeader("user-agent"));
					else
						MiddlewareUtils.logDebug(logger, "USER_AGENT is null");
				}
			}
			MiddlewareUtils.logDebug(logger,
					"CHANNEL " + request.getParameter("channel"));
		}
		// setting all these parameters
		config.put("appID", request.getParameter("appID"));
		config.put("serviceID", request.getParameter("serviceID"));
		// On the sms channel the requestID comes from the middleware request and only SESSIONID is
		// added; other channels read requestID from the servlet request and add device attributes
		// and the user agent when present.
		if ("sms".equals(request.getParameter("channel"))) {
			config.put("requestID", request.getAttribute("requestID"));
			if (session != null)
				config.put("SESSIONID", session.getId());
		} else {
			if (req != null)
				config.put("requestID", req.getAttribute("requestID"));
			if (session != null) {
				config.put("SESSIONID", session.getId());
				// The casts require deviceID to be stored as an Integer and width and height as
				// Strings; another type throws ClassCastException here.
				Integer deviceID = (Integer) session.getAttribute("deviceID");
				if (deviceID != null)
					config.put("deviceID", session.getAttribute("deviceID"));
				String dWidth = (String) session.getAttribute("deviceWidth");
				if (dWidth != null)
					config.put("deviceWidth", dWidth);
				String dHeight = (String) session.getAttribute("deviceHeight");
				if (dHeight != null)
					config.put("deviceHeight", dHeight);
				if (req != null) {
					String useragent = req.getHeader("user-agent");
					if (useragent != null)
						config.put("useragent", useragent);
				}
			}
		}
		config.put("channel", request.getParameter("channel"));

		// cacheid goes in before the declared params, so a declared param with the same name
		// overwrites it.
		if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			String cacheId = (String) request.getAttribute("cacheid");
			if (isDebug) {
				MiddlewareUtils
						.logDebug(
								logger,
								"Cacheid provided form middleware to scraper as a input param "
										+ cacheId);
			}
			inputParams.put("cacheid", cacheId);
		}

		ArrayList<Param> params = service.getServiceInput().getParams();

		// collect the input params from the request or the session
		if (params != null) {
			int size = params.size();
			if (isDebug)
				MiddlewareUtils.logDebug(logger, "Param Size : " + size);
			for (int i = 0; i < size; i++) {

				Param param = (Param) params.get(i);

				String source = param.getSource();
				String paramName = param.getName();

				if (isDebug)
					MiddlewareUtils.logDebug(logger, "Param Source : " + source
							+ " Name: " + paramName);

				// A null, blank or whitespace-only source, e.g. "  ", is read from the request
				// parameters.
				if (source == null || source.trim().length() == 0
						|| "request".equals(source)) {

					String paramValue = request.getParameter(paramName);
					if (isDebug) {
						// Values whose names are in the validation listener's key list are masked
						// before logging.
						if (MiddlewareValidationListener.getKeyList().contains(
								paramName))
							MiddlewareUtils.logDebug(logger, "Param Value : "
									+ MiddlewareUtils.maskString(paramValue));
						else
							MiddlewareUtils.logDebug(logger, "Param Value : "
									+ paramValue);
					}
					inputParams.put(paramName, paramValue);

				} else if ("session".equals(source)) {
					if (session == null) {
						MiddlewareUtils
								.logError(logger,
										"Error Code: MW6000: Session expired or doesnt exist where as source is mentioned as session for the param - "
												+ paramName);
						throw new ConnectorException(service.getServiceType(),
								"6000",
								"Session expired or doesnt exist where as source is mentioned as session for service "
										+ serviceId);
					} else {
						Object paramValue = session.getAttribute(paramName);
						if (isDebug) {
							if (MiddlewareValidationListener.getKeyList()
									.contains(paramName)
									&& session.getAttribute(paramName) instanceof java.lang.String)
								MiddlewareUtils.logDebug(logger,
										"Param Value : "
												+ MiddlewareUtils
														.maskString((String) (paramValue)));
							else
								MiddlewareUtils.logDebug(logger,
										"Param Value : " + paramValue);
						}
						inputParams.put(paramName, paramValue);
					}
				} else {
					MiddlewareUtils.logError(logger,
							"Invalid source to the param for  " + paramName
									+ " of service " + serviceId);
					throw new ConnectorException("javaConnector", "7001",
							"Invalid source to the param for  " + paramName
									+ " of service " + serviceId);
				}
			}
		}
		// executng the pre processor
		boolean excuteService = PreProcessUtils.execute(config, inputParams,
				request, response, result);

		if (excuteService) {
			// The invoked method receives a three-element array: config, inputParams and an
			// out-map it may write to.
			Object[] inParams = new Object[3];
			inParams[0] = config;
			inParams[1] = inputParams;
			// the service may report its own execution time here
			HashMap outParams = new HashMap();
			// The service may write its own time here as a digit-only string; "125" replaces the
			// measured wall time with 125, while "" or "12.5" keeps the measured time.
			outParams.put("serviceExecTime", "");
			inParams[2] = outParams;

			Object resultObj = null;
			Long startTime = System.currentTimeMillis();
			Long serviceTime = null;

			try {
				resultObj = jService.invoke(methodName, inParams, request,
						response);
				serviceTime = System.currentTimeMillis() - startTime;
				String strTimeTaken = null;
				// Re-read from the array, so a service that put a new map into inParams[2] is
				// still honoured.
				outParams = (HashMap) inParams[2];
				strTimeTaken = (String) (outParams
						.get("serviceExecTime"));
				if (StringUtils.isBlank(strTimeTaken) == false
						&& StringUtils.isNumeric(strTimeTaken)) {
					serviceTime = Long.parseLong(strTimeTaken);
				}
				if (isDebug) {
					MiddlewareUtils.logDebug(logger, "Execution Times :Total="
							+ (serviceTime) + ",Service=" + serviceTime);
				}
			} catch (Exception ex) {
				// executing the post processor here
				AnnotationUtils.callPostProcessorOnException(request, response,
						config, result, inputParams, ex);
				serviceTime = System.currentTimeMillis() - startTime;
				MiddlewareUtils
						.maskTrace("operation cannot be invoked " + className
								+ " and method " + methodName, ex);
				throw new ConnectorException("Java Connector", "8004",
						"Error occurred while invoking Java Service "
								+ serviceId, ex);
			} finally {
				// Runs on success and failure; both paths set serviceTime before reaching it.
				MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime,
						service.getId());
				KonyAppFactory
						.getLogService()
						.logService(
								request,
								"com.solvavo.middleware.connectors.JavaConnector",
								String.valueOf(serviceTime));
			}
			// A null return is only logged; the cast keeps null, post-processing and caching are
			// skipped, and null is returned.
			if (resultObj == null)
				MiddlewareUtils
						.logError(logger,
								serviceId
										+ " returned with null object, please create 'Result' object and return.");
			try {
				result = (Result) resultObj;
			} catch (ClassCastException ex) {
				MiddlewareUtils.logError(logger,
						"Invalid Result object returned on method invocation : "
								+ className + "/" + methodName, ex);
				throw new ConnectorException(
						"Java Connector",
						"8008",
						"Invalid Result object returned on invoking Java Service "
								+ serviceId, ex);
			}
			if (result != null) {
				// executing the post processor here
				result = PostProcessUtils.execute(config, result, request,
						response);

				// set the result in cache
				int cacheduration = (service.getCacheduration() != null && service
						.getCacheduration().length() != 0) ? Integer
						.parseInt(service.getCacheduration()) : -1;
				if (cacheResults && rcache != null) {
					rcache.insertIntoCache(appId + "-" + serviceId, result,
							cacheduration);
				}
			}
		}

		return result;
	}

	/**
	 * Synchronized on the connector instance so the check-then-create on serviceMap runs under one
	 * lock per instance.
	 */
	private synchronized JavaService2 getService(String className)
			throws Exception {

		JavaService2 jService2 = null;
		// if the class is already loaded get the object and return
		if (serviceMap.containsKey(className)) {
			jService2 = serviceMap.get(className);
		} else {
			jService2 = this.getServicefromFactory(className);
		}
		return jService2;
	}

	@SuppressWarnings("unchecked")
	private JavaService2 getServicefromFactory(String className)
			throws Exception {

		JavaServiceFactory jsf = JavaServiceFactory.getInstance();
		JavaService2 jService = (JavaService2) jsf.getService(className);
		if (jService != null)
			serviceMap.put(className, jService);
		else
			MiddlewareUtils.logError(logger, className
					+ ": Class Not Found in library PATH");
		return jService;
	}

	@Override
	public void setCallingProcessor(Processor processor) {
	}

}
