/*
 * Runs a configured Java service for one middleware request. It first builds a config map from the
 * service definition, decrypting password entries. When the service is cachable and an entry
 * exists it returns the cached Result; otherwise it resolves the service object by class name,
 * adds request, session and device details to the config, gathers inputs from request parameters
 * or session attributes, and invokes the named method. The preprocessor can stop the invocation,
 * and a non-null result passes through the postprocessor and is cached under the appID-serviceID
 * key. Service objects are kept in a static map shared by all instances and filled from the
 * factory on first use.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.JavaService;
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
 * Java Connector
 *
 */
public class JavaConnector implements Connector {

	private static final Logger logger = Logger.getLogger(JavaConnector.class);

	/**
	 * Static store of service objects keyed by class name, shared by every JavaConnector instance;
	 * only non-null services from the factory are stored, so a class the factory cannot supply is
	 * asked for again on each call.
	 */
	private static HashMap<String, JavaService> serviceMap = new HashMap<String, JavaService>();

	/**
	 * Read once when the class loads, so a later change of the logger's level does not switch the
	 * debug output below on or off.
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
		
		// A null or empty setting defaults to true; otherwise Boolean.parseBoolean applies, so
		// "TRUE" gives true while "yes" or "1" give false and password values are then copied
		// unchanged.
		passEncrypted = service.getPasswordEncrypted() != null
				&& service.getPasswordEncrypted().length() != 0 ? Boolean
				.parseBoolean(service.getPasswordEncrypted()) : true;

		ArrayList<ConfigParam> cparams = service.getServiceConfig()
				.getServiceConfig();
		// get properties for each service
		for (Iterator itr = cparams.iterator(); itr.hasNext();) {
			ConfigParam param = (ConfigParam) itr.next();

			// Only these four exact, case-sensitive names count as passwords; a name such as
			// "Password" is copied as is, and a repeated name keeps the later value in config.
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
		String serviceId = service.getId();
		boolean cacheResults = service.isCachable();
		ResultCache rcache = null;
		if (cacheResults) {
			rcache = ResultCacheImpl.getInstance();
			if (rcache != null) {
				// The key joins the request's appID and the service id with a hyphen, e.g. appID
				// "A1" and id "S9" give "A1-S9", and a null appID gives "null-S9"; a hit returns
				// before the service is resolved, so no pre- or postprocessing or timing happens.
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

		JavaService jService = null;

		// Any exception from the lookup or the factory, like a null service below, ends as error
		// 8018.
		try {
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
		// A missing session is only logged here; it fails the call later only if an input param
		// takes its value from the session.
		Session session = request.getSession(false);

		if (session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}

		// The non-sms branches below read the requestID attribute and the user-agent header from
		// this servlet request.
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

					logger.debug("REQUEST_ID "
							+ req.getAttribute("requestID"));
					logger.debug("SESSION_ID " + session.getId());
					logger.debug("DEVICE_ID "
							+ session.getAttribute("deviceID"));
					logger.debug("DEVICE_WIDTH "
							+ session.getAttribute("deviceWidth"));
					logger.debug("DEVICE_HEIGHT "
							+ session.getAttribute("deviceHeight"));

					if (req.getHeader("user-agent") != null) {
						logger.debug("USER_AGENT "
								+ req.getHeader("user-agent"));
					} else {
						logger.debug("USER_AGENT is null");
					}
				}
			}

			logger.debug("CHANNEL " + request.getParameter("channel"));
		}

		// These entries are written after the service config was copied, so a config param with
		// the same name, such as appID or channel, is overwritten by the request value.
		config.put("appID", request.getParameter("appID"));
		config.put("serviceID", serviceId);

		// Only the exact value "sms" takes the requestID from the wrapper request and adds no
		// device details; every other channel, including null, reads from the servlet request and
		// session.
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
				// The casts require deviceID stored as an Integer and deviceWidth and deviceHeight
				// as Strings; each entry is added only when present.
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

		config.put("channel", request.getParameter("channel"));

		// pass the input values as a hashmap
		ArrayList<Param> params = service.getServiceInput()
				.getParams();
		if (params != null) {

			int size = params.size();

			if (isDebug)
				logger.debug("Param Size : " + size);

			for (int i = 0; i < size; i++) {

				// source will be either a request/session. If its session, get
				// it from session otherwise, get it from request
				Param param = params.get(i);
				String source = param.getSource();
				String paramName = param.getName();

				if (isDebug)
					logger.debug("Param Source : " + source + " Name: "
							+ paramName);

				
				// Source matching is exact: null, blank or "request" reads a request parameter,
				// "session" reads a session attribute, and anything else, including "Request",
				// fails with 7001.
				if (source == null || source.trim().length() == 0
						|| "request".equals(source)) {
					String paramValue = request
							.getParameter(paramName);
					if (isDebug) {
						// Names in the validation key list are logged masked; the unmasked value
						// still goes into inputParams.
						if(MiddlewareValidationListener.getKeyList().contains(paramName)) {
							
							logger.debug("Param Value : "
									+ MiddlewareUtils.maskString(paramValue));
							
						} else {
							
							logger.debug("Param Value : "
									+ paramValue);
						}
					}
					// A missing parameter is stored under its name with a null value rather than
					// left out.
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
						// Masking applies only to String session values; another type under a
						// listed name is logged through its toString.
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

		// The preprocessor gets the config, inputs, request and the empty Result; when it returns
		// false the service is not invoked and that Result is returned as it stands, uncached.
		boolean excuteService = PreProcessUtils.execute(config, inputParams,
				request, result);

		if (excuteService) {

			// The service method receives one argument array: config, inputParams and an output
			// map whose serviceExecTime starts empty.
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
				resultObj = jService.invoke(methodName, inParams);
				long endTime = System.currentTimeMillis();
				long serviceTime = endTime - startTime;
				String strTimeTaken = null;
				// Slot 2 is read back from the array, so the service can either fill the given map
				// or put a new map there.
				outParams = (HashMap) inParams[2];
				strTimeTaken = (String) outParams.get("serviceExecTime");
				// A digits-only serviceExecTime set by the service replaces the measured wall
				// time, e.g. "120" gives 120, while "" or "12.5" keep endTime minus startTime.
				if (!StringUtils.isBlank(strTimeTaken)
					&& StringUtils.isNumeric(strTimeTaken)) {
					serviceTime = Long.parseLong(strTimeTaken);
				}
				if(isDebug)
					logger.debug("Execution Times :Total=" + (endTime - startTime) + ",Service="
						+ serviceTime);
				MiddlewareUtils.updateServiceTimeToRequest(request,
						serviceTime, service.getId());
				LogService
						.logService(request,
								"com.solvavo.middleware.connectors.JavaConnector",
								serviceTime + "");
			} catch (Exception ex) {
				// The timing update and log call sit in the same try, so a failure in them is also
				// reported as 8004.
				MiddlewareUtils.maskTrace("operation cannot be invoked " + className
						+ " and method " + methodName, ex);
				throw new ConnectorException("Java Connector", "8004",
						"Error occurred while invoking Java Service.");
			}

			try {
				// A returned object that is not a Result fails the cast with error 8008; a null
				// return passes and is returned as null, skipping postprocessing and caching.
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
			if (result != null) {

				result = PostProcessUtils.execute(config, result,
					request);

				// A missing or empty duration gives -1; a non-numeric value throws
				// NumberFormatException out of execute after the service has already run.
				int cacheduration = service.getCacheduration() != null
						&& service.getCacheduration().length() != 0 ? Integer
						.parseInt(service.getCacheduration()) : -1;

				// rcache is non-null only when caching was enabled above, so a result is stored
				// under the same key the lookup used.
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
	 * @return JavaService - JavaService object
	 * @throws Exception
	 *             Exception object
	 *
	 */
	private synchronized JavaService getService(String className)
			throws Exception {
		// Synchronized on this connector instance; a hit in serviceMap returns the stored object,
		// a miss asks the factory, which stores what it gets.
		JavaService jService = null;

		if (serviceMap.containsKey(className)) {
			jService = serviceMap.get(className);
		} else {
			jService = getServicefromFactory(className);
		}
		return jService;
	}
	
	/**
	 * getServicefromFactory
	 * 
	 * @param className
	 *            - java class name
	 * @return JavaService - JavaService object
	 * @throws Exception
	 *             Exception object
	 *
	 */
	private JavaService getServicefromFactory(String className) throws Exception {

		JavaService jService;
		// Exceptions from the factory propagate to execute; a null return is logged and not
		// stored.
		JavaServiceFactory jsf = JavaServiceFactory.getInstance();
		jService = jsf.getService(className);
		
		if (jService != null) {
			serviceMap.put(className, jService);
		} else {
			logger.error(className + ": Class Not Found in library PATH");
		}
		return jService;
	}

	/**
	 * No-op; nothing in this class reads a calling processor.
	 */
	@Override
	public void setCallingProcessor(Processor processor) {
		//Not required in Java connector
	}
}
