/*
 * Routes middleware data requests to configured sequences, using an XML controller definition. The
 * definition maps processor and sequence names to implementation classes, and app or channel keys
 * to sequence names. The static processHttpRequest overloads turn a servlet request into a
 * controller request and run processDataRequest on the shared controller instance. They then turn
 * the outcome, including failures, into a JSON string or a pass-through body plus cookies and
 * headers. processDataRequest needs init to have run first; it checks mandatory parameters, picks
 * a sequence name from the app and channel, and fetches the sequence from a cache that is filled
 * on first use and emptied by reloadConfig.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.config.Observer;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.exceptions.SequenceException;
import com.solvavo.middleware.exceptions.SequenceInitializationException;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.processor.impl.ConfigurationImpl;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.sequence.AsyncSequence;
import com.solvavo.middleware.sequence.Sequence;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.PassthroughUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.cookie.Cookie;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Keeps the parsed definition in four lookup maps and the built instances in two caches; all six
 * are instance state shared by every request served by the same controller.
 */
public class DataControllerImpl implements DataController {

	private static final Logger LOGGER = Logger
			.getLogger(DataControllerImpl.class);

	/**
	 * One handler instance is shared by every asynchronous execution started from
	 * processDataRequest(request, context).
	 */
	private static final DataControllerImplAsyncHandler CONTROLLER_IMPL_ASYNC_HANDLER = new DataControllerImplAsyncHandler();

	/**
	 * Set only after a load succeeds, so a failed load leaves it false and a later init call tries
	 * again.
	 */
	private boolean initialized = false;

	/**
	 * Remembered so reloadConfig reads the same file; it stays null when init was given the class
	 * path resource or a stream, and reload then falls back to the class path resource.
	 */
	private String configFileName;

	/**
	 * Keyed by trimmed processor name; a repeated name in the definition replaces the earlier
	 * entry.
	 */
	private final HashMap<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration> processorConfig = new HashMap<>();

	private final HashMap<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration> sequenceConfig = new HashMap<>();

	/**
	 * Keyed by "appid:channel" with both parts trimmed, and holding a sequence name.
	 */
	private final HashMap<String, String> appConfig = new HashMap<>();

	/**
	 * Keyed by trimmed channel name; consulted when no app-specific entry matches.
	 */
	private final HashMap<String, String> channelConfig = new HashMap<>();

	/**
	 * Built Sequence instances by sequence name, filled by getSequence(String) and emptied by
	 * reloadConfig.
	 */
	private final HashMap<String, Sequence> sequences = new HashMap<>();

	private final HashMap<String, Processor> processors = new HashMap<>();

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.controller.DataController#init()
	 */
	@Override
	public void init() throws ControllerInitializationException {
		// Reads ControllerDef.xml from the root of this class's class path.
		init(getClass().getClassLoader().getResourceAsStream(
				"ControllerDef.xml"));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.solvavo.middleware.controller.DataController#init(java.lang.String)
	 */
	@Override
	public void init(String configFileName) throws ControllerInitializationException {
		try {
			// The name is stored before the file is opened, so reloadConfig reuses it even if this
			// call fails. Any failure, including a missing file or an error from load, is logged
			// through maskTrace and replaced by the generic 5000 error.
			this.configFileName = configFileName;
			init(new FileInputStream(configFileName));
		} catch (Exception e) {
			MiddlewareUtils.maskTrace(e.getMessage(), e);
			throw new ControllerInitializationException("5000",
					"Controller Configuration Initialization or loading Error");
		}

	}

	public void init(InputStream controllerFileStream)
			throws ControllerInitializationException {
		// Only the first successful call loads; later calls do not read the given stream at all.
		if (!this.initialized) {
			load(controllerFileStream);
			this.initialized = true;
		}
	}

	@Override
	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Parses the stream and adds entries to whatever the four definition maps already hold, which
	 * is why reloadConfig clears them first. Only IOException and XmlException are turned into the
	 * 5000 error here.
	 */
	private synchronized void load(InputStream controllerFileStream)
			throws ControllerInitializationException {

		LOGGER.info("configuration loading started");

		try {
			// Maps the empty namespace to the config namespace, so a definition written without a
			// namespace declaration still parses as the generated document type.
			Map<String, String> nsSubst = new HashMap<>();
			nsSubst.put("", "config.middleware.solvavo.com");
			XmlOptions parseOptions = new XmlOptions();
			parseOptions.setLoadSubstituteNamespaces(nsSubst);

			DataControllerConfigDocument dccd = DataControllerConfigDocument.Factory
					.parse(controllerFileStream, parseOptions);
			DataControllerConfigDocument.DataControllerConfig dcd = dccd
					.getDataControllerConfig();

			DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration[] pc = dcd
					.getProcessorConfigurationArray();

			String name;
			// Names are trimmed before use as keys, so " p1 " and "p1" end up as the same entry.
			for (int i = 0; i < pc.length; i++) {
				name = pc[i].getName();
				LOGGER.debug("Adding Processor : " + name);
				this.processorConfig.put(name.trim(), pc[i]);
			}
			LOGGER.debug("Processor configurations loaded");

			DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration[] sc = dcd
					.getSequenceConfigurationArray();
			for (int i = 0; i < sc.length; i++) {
				name = sc[i].getName();
				LOGGER.debug("Adding Sequence : " + name);
				this.sequenceConfig.put(name.trim(), sc[i]);
			}
			LOGGER.debug("Sequence configurations loaded");

			DataControllerConfigDocument.DataControllerConfig.AppConfiguration ac = dcd
					.getAppConfiguration();
			// The app and channel sections are optional; without them getSequence falls straight
			// through to the "default" sequence.
			if (ac != null) {
				DataControllerConfigDocument.DataControllerConfig.AppConfiguration.Application[] ap = ac
						.getApplicationArray();
				String id, channel;
				if (ap != null) {
					for (int i = 0; i < ap.length; i++) {

						id = ap[i].getAppid();
						channel = ap[i].getChannelName();
						// An application entry is kept only when appid, channel and sequence are
						// all present. For appid "a1", channel "mobile" and sequence "seqA", the
						// key is "a1:mobile" and it maps to "seqA".
						if (id != null && channel != null
								&& ap[i].getSequence() != null) {
							this.appConfig.put(id.trim() + ":" + channel.trim(),
									ap[i].getSequence().trim());
						}
					}
				}
				LOGGER.debug("Application configurations loaded");
			}

			DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration cc = dcd
					.getChannelConfiguration();
			if (cc != null) {
				DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration.Channel[] ch = cc
						.getChannelArray();
				String channelName;
				if (ch != null) {
					for (int i = 0; i < ch.length; i++) {
						channelName = ch[i].getName();
						LOGGER.debug("Adding Channel : " + channelName);
						// Channels missing a name or a sequence name are only logged at debug
						// level and otherwise ignored.
						if ((channelName != null)
								&& (ch[i].getSequenceName() != null)) {
							this.channelConfig.put(channelName.trim(),
									ch[i].getSequenceName().trim());

						} else {
							LOGGER.debug("Either Channel is not defined or sequenceName attribute is missing for : "
									+ channelName);
						}
					}
				}
				LOGGER.debug("Application configurations loaded");
			}

		} catch (IOException iex) {
			MiddlewareUtils.maskTrace(iex.getMessage(), iex);
			throw new ControllerInitializationException("5000",
					"Controller Configuration Initialization or loading Error");
		} catch (XmlException xex) {
			MiddlewareUtils.maskTrace(xex.getMessage(), xex);
			throw new ControllerInitializationException("5000",
					"Controller Configuration Initialization or loading Error");
		}
		LOGGER.debug("configurations loading ended");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.controller.DataController#reloadConfig()
	 */
	@Override
	public synchronized void reloadConfig()
			throws ControllerInitializationException {
		try {
			// Every map is cleared before the reload, so cached Sequence and Processor instances
			// are discarded and rebuilt lazily from the new definitions. If the reload fails, the
			// maps stay empty or partly filled. This method, load, getProcessor and getSequence
			// are synchronized, so they exclude each other; other readers can still read the maps
			// during a reload.
			this.processorConfig.clear();
			this.sequenceConfig.clear();
			this.appConfig.clear();
			this.channelConfig.clear();
			this.sequences.clear();
			this.processors.clear();
			if (StringUtils.isNotBlank(this.configFileName)) {
				this.load(new FileInputStream(this.configFileName));
			} else {
				// This resolves through the class loader, which is relative to the root, as
				// init() does. A missing resource yields null and surfaces as the wrapped 5000 error.
				this.load(getClass().getClassLoader().getResourceAsStream("ControllerDef.xml"));
			}
			LOGGER.debug(" Configuration is reloaded ");
		} catch (Exception e) {
			MiddlewareUtils.maskTrace(e.getMessage(), e);
			throw new ControllerInitializationException("5000",
					"Controller Configuration Initialization or loading Error");
		}
	}

	/**
	 * Resolution order is app plus channel, then channel alone, then "default". Example: for appid
	 * "a1" and channel "web" with only channel "web" mapped to "seqW", the key "a1:web" misses and
	 * "seqW" is returned; with neither mapped, "default" is returned. The key built here is not
	 * trimmed, so the arguments must match the trimmed stored values exactly, and a null appid
	 * gives the key "null:web".
	 */
	public String getSequence(String appid, String channelName) {
		String key = appid + ":" + channelName;
		String seqName = (String) this.appConfig.get(key);
		if (seqName == null) {// specific application channel based sequence is
								// not configured
			seqName = (String) this.channelConfig.get(channelName);
			if (seqName == null) {// specific channel based sequence is not
									// defined as well
				seqName = "default";
				LOGGER.debug("Sequence is not configured for app - "
						+ appid
						+ ", channel -"
						+ channelName
						+ " default sequence is choosen");
			}
		}
		return (seqName);
	}

	/**
	 * Handles the incoming HttpServletRequest by converting it to a
	 * DataControllerRequest Object, sending it to the
	 * DataController.processDataRequest and writing the response details back
	 * through the parameter HttpServletResponse.
	 * 
	 * @param request
	 * @param response
	 * @param additionalRequestParams
	 * @return OperationResponse String
	 * @throws ControllerInitializationException
	 */

	public static String processHttpRequest(HttpServletRequest request, HttpServletResponse response, HashMap<String, String> additionalRequestParams)
			throws ControllerInitializationException {

		// Uses the process-wide controller instance, which may not yet be initialized on the first
		// request.
		DataController dc = DataController.InstanceManager.getInstance();
		Object cacheObj = request.getAttribute("cacheid");
		// The cache id is logged only at debug level with the mem cache enabled, and it is masked
		// when "cacheid" is one of the validation listener's listed keys.
		if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()
				&& LOGGER.isDebugEnabled()) {
			if (MiddlewareValidationListener.getKeyList().contains(
					"cacheid")) {
				LOGGER.debug("\n IN MWServlet - CacheID provided by memcache: "
						+ MiddlewareUtils.maskString((String) cacheObj));
			} else {
				LOGGER.debug("\n IN MWServlet - CacheID provided by memcache: "
						+ (String) cacheObj + "\n");

			}
		}
		// On first use the definition is read from the middleware home; with the
		// controller.deffile property unset, the path ends in
		// "/middleware/middleware-bootconfig/ControllerDef.xml". A failure is rethrown with an
		// empty error code, and the original code only reaches the debug log.
		if (!dc.isInitialized()) {
			try {
				String controllerDef = ConfigUtility.getProperty(
						"controller.deffile",
						"ControllerDef.xml");
				String fileName = ConfigPathUtil.getMiddlewareHome()
						+ "/middleware/middleware-bootconfig/" + controllerDef;
				dc.init(fileName);

			} catch (ControllerInitializationException cie) {
				LOGGER.debug("IN MWServlet - Controller Initialization Exception. Error code: "
						+ cie.getErrorCode());
				throw new ControllerInitializationException("",
						"DataController Can not be Initialized");
			}
		}
		// The servlet request must already carry a RequestData under "requestdata"; its service id
		// is used only in the error log further down.
		RequestData requestData = (RequestData) request
				.getAttribute("requestdata");
		String serviceId = requestData.getServiceId();
		// The controller request receives the cache id, tenant, app cache, gateway wrapper and
		// metrics bean as attributes, so sequences can read them without the servlet request. The
		// raw body is added only for request pass-through with the wrapper type that buffered the
		// stream.
		DataControllerRequest drequest = DataControllerRequestFactory
				.newInstance(request, additionalRequestParams);
		drequest.setAttribute("cacheid", cacheObj);
		drequest.setAttribute("tenantBean",
				request.getAttribute("tenantBean"));
		drequest.setAttribute(
				"appregistry_Cache",
				requestData.getAppMetadata().getAppCache());

		drequest.setAttribute("gatewaywrapperobject",
				requestData.getMbaasGateWayWrapper());
		drequest.setAttribute("metricsBean",
				request.getAttribute("metricsBean"));

		// Pass the raw request stream on for pass-through requests
		if (requestData.getRequestPassThrough()
				&& request instanceof KHttpServletRequestWrapper)
			drequest.setAttribute("passThruHttpEntity",
					((KHttpServletRequestWrapper) request).getStreamData());
		// Pre-filled so the catch and finally blocks have a response object even when
		// processDataRequest throws before returning one.
		DataControllerResponse dresponse = new DataControllerResponseImpl();
		KonyCustomMetrics customMetrics;
		String responseStr = null;
		try {
			dresponse = dc.processDataRequest(drequest);

			// In response pass-through mode only the status is set here and the body is copied in
			// the finally block; otherwise the JSON prepared by the sequence is taken from the
			// response.
			if (requestData.getResponsePassThrough()) {
				response.setStatus(dresponse.getStatusCode());
			} else {
				responseStr = (String) dresponse
						.getAttribute("chunkedresults_json");
			}

		} catch (ControllerException ce) {
			// For pass-through the error is written directly and null is returned; the finally
			// block still runs before the return and copies headers and the backend body.
			if (requestData.getResponsePassThrough()) {
				updatePassThroughErrorResponse(response, dresponse, ce);
				return responseStr;
			}
			// A partial result left by the sequence is reused for the error payload and then
			// removed from the request.
			Result result = null;
			if (drequest
					.getAttribute("ResultOnException") != null) {
				result = (Result) drequest
						.getAttribute("ResultOnException");
				drequest.setAttribute("ResultOnException", null);
			} else {
				result = new Result();
			}

			MetricsUtils.addParamToMetricsBean(request,
					"errstack", ExceptionUtils.getFullStackTrace(
							ce));

			// When an MF code comes back, the request id is added to the payload and the code goes
			// into the response headers. The finally block then copies that code to the servlet
			// response.
			String mfCode = ExceptionUtil.addErrorAttributes(result, ce);
			if (mfCode != null) {
				result.addParam(new Param("requestid",
						MiddlewareUtils.getRequestId(request), "string"));
				dresponse.getHeaders().put("X-Kony-MFCode", mfCode);
			}

			drequest.setAttribute("results", result);

			// Construct JSON String from the Result Object
			try {
				// If conversion fails the error is only logged, and the method returns null.
				responseStr = ResultToJSON.convert(result, dresponse);
			} catch (Exception je) {
				LOGGER.error(
						"Json String Syntax Error while Constructing JSON String from Result Object for service:"
								+ serviceId, je);
			}
		} catch (ControllerInitializationException ce) {
			// Mirrors the branch above, but stores the stack trace as a request attribute instead
			// of in the metrics bean and has no MF code handling. It also echoes the cache id in
			// the payload when the client does not support cookies.
			if (requestData.getResponsePassThrough()) {
				updatePassThroughErrorResponse(response, dresponse, ce);
				return responseStr;
			}
			Result result = null;
			if (drequest
					.getAttribute("ResultOnException") != null) {
				result = (Result) drequest
						.getAttribute("ResultOnException");
				drequest.setAttribute("ResultOnException", null);
			} else {
				result = new Result();
			}

			ExceptionUtil.addErrorAttributes(result, ce);
			request.setAttribute("errstack",
					ExceptionUtils.getFullStackTrace(ce));

			// A missing isCookieSupported attribute counts as false, so the cache id is echoed
			// whenever one is present.
			boolean isCookieSupported = false;
			if (request.getAttribute("isCookieSupported") != null) {
				isCookieSupported = ((Boolean) request
						.getAttribute("isCookieSupported"))
						.booleanValue();
			}
			cacheObj = request.getAttribute("cacheid");
			if (!isCookieSupported && cacheObj != null) {
				result.addParam(new Param("cacheid",
						(String) cacheObj, "string"));
			}
			drequest.setAttribute("results", result);

			// Construct JSON String from the Result Object
			try {
				responseStr = ResultToJSON.convert(result, dresponse);
			} catch (Exception je) {
				LOGGER.error(
						"Json String Syntax Error while Constructing JSON String from Result Object : ",
						je);
			}
		} finally {
			// Runs on success and on both failure paths, merging any custom metrics a sequence
			// stored on the request into the services manager's metrics; registry and metrics
			// errors are logged and do not stop the response.
			customMetrics = (KonyCustomMetrics) drequest
					.getAttribute("customMetrics");

			try {
				if (customMetrics != null) {
					drequest.getServicesManager().getKonyCustomMetrics()
							.addCustomMetrics(customMetrics.getCustomMetrics());
				}
			} catch (AppRegistryException | MetricsException e) {
				LOGGER.error("Error while adding custom metrics to metrics bean", e);
			}
			// Headers are copied before the body; an IllegalStateException from the servlet
			// response is logged and swallowed.
			if (requestData.getResponsePassThrough()) {
				try {
					PassthroughUtils.addResponseHeadersToServletResponse(
							response, dresponse);
					PassthroughUtils
							.copyBackendResponseToServletResponse(response,
									dresponse);
				} catch (IllegalStateException e) {
					LOGGER.error("Error while setting pass through response", e);
				}
			} else {
				// A blank or null response string is not recorded.
				if (StringUtils.isNotBlank(responseStr)) {
					MetricsUtils.addParamToMetricsBean(request,
							"mw_response_context_data", responseStr);
				}
				// The overload without a servlet response passes null, so that caller gets only
				// the returned string and no cookies or headers are written.
				if (response != null) {

					// add cookies and headers
					List<Cookie> cookiesList = dresponse.getDeviceCookies();
					if (cookiesList != null) {
						for (Cookie apacheCookie : cookiesList) {

							// Cookies with a null name are dropped as well.
							String cookieName = apacheCookie.getName();
							// The cacheid and JSESSIONID cookies are skipped.
							if (cookieName != null
									&& !"cacheid"
											.equals(cookieName)
									&& !"JSESSIONID"
											.equals(cookieName)) {
								javax.servlet.http.Cookie httpcookie = servletCookieFromApacheCookie(apacheCookie);
								response.addCookie(httpcookie);
							}
						}
					}
					// Device headers are written first and the status headers second.
					MiddlewareUtils.addResponseHeaders(request, response,
							dresponse.getDeviceHeaders());

					// Adding Service Opstatus, Message, RequestId to the
					// response headers.

					Map<String, String> statusHeaderMap = new HashMap<String, String>();
					// The opstatus and message values are copied as found, including null when the
					// sequence set none.
					statusHeaderMap.put("X-Kony-Service-Opstatus",
							dresponse.getHeaders().get(
									"X-Kony-Service-Opstatus"));
					statusHeaderMap.put("X-Kony-Service-Message",
							dresponse.getHeaders().get(
									"X-Kony-Service-Message"));

					// Strip line breaks from the requestId before adding it to
					// the header to prevent response header splitting
					String requestId = MiddlewareUtils.getRequestId(request);
					// Example: a null id becomes "", and "ab\r\ncd" becomes "ab  cd".
					requestId = (requestId == null) ? "" : requestId.replace(
							'\r', ' ').replace('\n', ' ');
					statusHeaderMap.put("X-Kony-RequestId", requestId);

					String mfCode = dresponse.getHeaders().get(
							"X-Kony-MFCode");
					if (StringUtils.isNotBlank(mfCode)) {
						statusHeaderMap.put("X-Kony-MFCode", mfCode);
					}

					MiddlewareUtils.addResponseHeaders(request, response,
							statusHeaderMap);

				}
			}
		}

		// Null when the response was passed through or JSON conversion failed.
		return responseStr;
	}

	/**
	 * Method to set passthrough error response details
	 * 
	 * @param response
	 * @param dresponse
	 * @param me
	 */
	public static void updatePassThroughErrorResponse(
			HttpServletResponse response, DataControllerResponse dresponse,
			MiddlewareException me) {
		// A status code of -1 means the exception carries none, so the servlet status is left
		// unchanged.
		LOGGER.error("Error in passthru reponse phase ", me);
		if (me.getHttpStatusCode() != -1) {
			response.setStatus(me.getHttpStatusCode());
		}
		// The error text is written only when no chunked JSON was set on the response; it is the
		// message, or toString() when the message is null.
		if (dresponse.getAttribute("chunkedresults_json") == null) {
			String errorResponse = (me.getMessage() == null) ? me.toString()
					: me.getMessage();
			PrintWriter pw = null;
			try {
				pw = response.getWriter();
				pw.write(errorResponse);
				pw.flush();
			} catch (IOException e) {
				LOGGER.error("Error while setting passthru error reponse ", e);
			} finally {
				Closer.closeQuietly(pw);
			}
		}
	}

	/**
	 * Handles the incoming HttpServletRequest by converting it to a
	 * DataControllerRequest Object, sending it to the
	 * DataController.processDataRequest and writing the response details back
	 * through the parameter HttpServletResponse.
	 * 
	 * @param request
	 * @param response
	 * @return OperationResponse String
	 * @throws ControllerInitializationException
	 */
	public static String processHttpRequest(HttpServletRequest request,
			HttpServletResponse response)
			throws ControllerInitializationException {

		// Same as the three-argument form with no additional request parameters.
		return (processHttpRequest(request, response, null));
	}

	/**
	 * Handles the incoming HttpServletRequest by converting it to a
	 * DataControllerRequest Object, sending it to the
	 * DataController.processDataRequest and returning the operation response
	 * string
	 * 
	 * @param request
	 * @param additionalRequestParams
	 * @return OperationResponse String
	 * @throws ControllerInitializationException
	 */
	public static String processHttpRequest(HttpServletRequest request,
			HashMap<String, String> additionalRequestParams)
			throws ControllerInitializationException {

		// Passes a null servlet response, so the cookie and status header block of the main
		// overload is skipped and only the string is returned.
		return (processHttpRequest(request, null, additionalRequestParams));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.controller.DataController#processDataRequest
	 * (com.solvavo.middleware.controller.DataControllerRequest)
	 */
	@Override
	public DataControllerResponse processDataRequest(
			DataControllerRequest request)
			throws ControllerInitializationException, ControllerException {

		// Validation and sequence lookup errors from prepareSequence propagate unchanged as
		// ControllerException.
		Sequence seq = prepareSequence(request);
		DataControllerResponse response;

		try {
			response = seq.execute(request);
		} catch (SequenceException se) {
			// A SequenceException keeps its error code, HTTP status, message and cause; an
			// initialization failure keeps only code and message.
			MiddlewareUtils.maskTrace(se.getMessage(), se);
			throw new ControllerException(se.getErrorCode(),
					se.getHttpStatusCode(), se.getMessage(), se);
		} catch (SequenceInitializationException se) {
			MiddlewareUtils.maskTrace(se.getMessage(), se);
			throw new ControllerInitializationException(se.getErrorCode(),
					se.getMessage());
		}
		// Reached only when the sequence returned normally.
		processResponse(request, response);

		return (response);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.controller.DataController#processDataRequest
	 * (com.solvavo.middleware.controller.DataControllerRequest,
	 * com.solvavo.middleware.config.Context)
	 */
	@Override
	public void processDataRequest(DataControllerRequest request,
			Context parentContext) {
		// The caller's context must hold an AsyncHandler under "handler", because prepareSequence
		// failures are reported through it.
		Context context = new Context();
		context.put("parentContext", parentContext);
		AsyncSequence seq;
		try {
			// The chosen sequence must be an AsyncSequence; any other type fails the cast with a
			// ClassCastException, which is not caught here.
			seq = (AsyncSequence) prepareSequence(request);
		} catch (ControllerException exception) {
			// Report the failure to the parent context's handler.
			DataControllerResponse response = new DataControllerResponseImpl();
			((AsyncHandler) parentContext.get("handler")).onError(request,
					response, exception, parentContext);
			return;
		}
		// The shared handler is installed only after a sequence was found; this method returns
		// nothing, so results reach callers only through the handlers.
		context.put("handler", CONTROLLER_IMPL_ASYNC_HANDLER);
		seq.execute(request, context);
	}

	private void processResponse(DataControllerRequest request,
			DataControllerResponse response) {
		LOGGER.debug("Following are parameters of controller response");
		// A value set by the sequence wins; otherwise the request's chunked JSON, possibly null,
		// is copied onto the response.
		if (response.getAttribute("chunkedresults_json") == null) {
			response.setAttribute("chunkedresults_json",
					request.getAttribute("chunkedresults_json"));
		}
	}

	private Sequence prepareSequence(DataControllerRequest request)
			throws ControllerException {

		// Example of the checks that follow: channel "sms" passes even with no appID or serviceID,
		// while channel "web" needs both and fails with 5002 if either is null. A null channel
		// fails first, with 5001.
		if (!this.initialized) {
			throw new ControllerException("5000",
					"Controller not initialized. please call init method on Controller");

		}

		String appID = request.getParameter("appID");
		String serviceID = request.getParameter("serviceID");
		String channel = request.getParameter("channel");

		if (channel == null) {
			LOGGER.fatal("Mandatory request params channel is missing or null");
			throw new ControllerException("5001",
					"Mandatory request params channel is missing or null");
		}

		// / Sequence is not configurable on the basis of channel and appid for
		// sms and wap-ad and rc-ad

		else if (channel.equals("sms")
				|| channel.equals("wap-ad")
				|| channel.equals("rc-ad")
				|| (appID != null && serviceID != null)) {

		} else {
			LOGGER.fatal("Mandatory request params such as appid, serviceid  may be missing or nulls");
			throw new ControllerException("5002",
					"Mandatory request params such as appid, serviceid may be missing or nulls");
		}

		// Retrieve the existing session or create a new one.
		Session session = request.getSession(false);
		// Looking up without creating first lets an existing session be reused and logged; a new
		// one is created only when none exists.
		LOGGER.debug("Using an already created session and purposely not creating one here.");
		boolean callService = true;
		if (session == null) {
			session = request.getSession(true);
			LOGGER.debug("Creating a new session in process data request.");
		} else {
			// Log the attributes of the existing session.
			if (LOGGER.isDebugEnabled()) {
				if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
					if (MiddlewareValidationListener.getKeyList().contains(
							"sessionid")) {
						LOGGER.debug("Reusing the existing session. "
								+ MiddlewareUtils.maskString(session.getId()));
					} else {
						LOGGER.debug("Reusing the existing session. "
								+ session.getId());
					}
				}
				try {
					// Session attributes are dumped at debug level, masking string values whose
					// key is in the listener's key list; any error while listing them is logged
					// and ignored.
					Enumeration<?> en = session.getAttributeNames();
					StringBuffer buf = new StringBuffer(128);
					buf.append("Following are parameters of the session of controller request");
					while (en != null && en.hasMoreElements()) {
						String key = (String) en.nextElement();
						if (MiddlewareValidationListener.getKeyList().contains(
								key)) {
							if (session.getAttribute(key) instanceof String) {
								buf.append(" " + key).append(" = ").append(
										MiddlewareUtils
												.maskString((String) session
														.getAttribute(key)));
							} else {
								buf.append(" " + key).append(" = ").append(
										session.getAttribute(key));
							}
						} else
							buf.append(" " + key).append(" = ").append(
									session.getAttribute(key));
					}

					LOGGER.debug(buf.toString());
				} catch (Exception ex) {
					LOGGER.error("Error Caught.", ex);
				}
			}
		}

		// The callService flag is set to true on every request that reaches this point.
		request.setAttribute("callService", Boolean.valueOf(callService));
		// The app and channel pick the name, and getSequence(String) turns it into a cached,
		// initialized instance; a name with no definition fails with 5101.
		String sequenceName = getSequence(appID, channel);
		LOGGER.debug("Sequence choosen is " + sequenceName);
		return (getSequence(sequenceName));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.solvavo.middleware.controller.DataController#getProcessor(java.lang
	 * .String)
	 */
	@Override
	public synchronized Processor getProcessor(String name)
			throws ControllerInitializationException {

		// Processors are built once per name and cached until reloadConfig. The method is
		// synchronized, so concurrent first calls build only one instance. Only instances whose
		// initConfig succeeded are cached.
		Processor pr = this.processors.get(name);
		if (pr != null) {
			return (pr);
		}

		// An unknown name fails with 5004 as an initialization error, unlike
		// getProcessorConfiguration, which reports 5004 as a ControllerException.
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc = (DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration) this.processorConfig
				.get(name);
		if (pc == null) {
			LOGGER.fatal("Error Code : MW5004  - Processor definition doesnt exist : "
					+ name);
			throw new ControllerInitializationException("5004",
					"Processor definition doesnt exist.");
		}

		try {
			// The class named in the definition is instantiated through the middleware class
			// loader manager. Instances that implement Observer are registered with the DB config
			// subject here, before initConfig runs. Any exception is reported as 5005.
			pr = (Processor) MiddlewareClassloaderFactory
					.getClassLoaderManager().getInstance(pc.getClass1());
			if (pr instanceof Observer) {
				DBConfigSubject.getInstance().registerObserver((Observer) pr);
			}

		} catch (Exception ex) {
			LOGGER.fatal("Error Code : MW5005 - Problem in loading/creating the Processor class "
					+ name, ex);
			throw new ControllerInitializationException("5005",
					"problem in loading/creating the Processor class.");
		}

		// A null instance is also reported as 5005.
		if (pr == null) {
			LOGGER.fatal("Error Code : MW5005 - Problem in loading/creating the Processor class "
					+ name);
			throw new ControllerInitializationException("5005",
					"problem in loading/creating the Processor class.");
		}

		LOGGER.debug(name + " Processor is loaded ");
		// cfg is null when the definition has no config element, and initConfig then receives
		// null.
		Configuration cfg = getConfiguration(pc);
		try {
			pr.initConfig(name, cfg);
		} catch (ProcessorInitializationException pie) {
			MiddlewareUtils.maskTrace(" Problem in initializing the Processor "
					+ name, pie);
			// The processor's own error code and message are passed on, and the next call for this
			// name tries to build an instance again.
			throw new ControllerInitializationException(pie.getErrorCode(),
					pie.getMessage());
		}

		LOGGER.debug(name + " Processor is initialized ");

		this.processors.put(name, pr);

		return (pr);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.controller.DataController#
	 * getProcessorConfiguration (java.lang.String)
	 */
	@Override
	public DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration getProcessorConfiguration(
			String name) throws ControllerException {

		// Reads the definition map directly, without the lock and without building the processor.
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc = (DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration) this.processorConfig
				.get(name);
		if (pc == null) {
			LOGGER.fatal("Processor doesnt exist : " + name);
			throw new ControllerException("5004", "Processor doesnt exist");
		}

		return (pc);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.controller.DataController#getSequence(java.
	 * lang.String)
	 */
	@Override
	public synchronized Sequence getSequence(String name) throws ControllerException {

		// The same lazy, synchronized caching as getProcessor applies. The sequence receives this
		// controller so that it can look up its processors.
		Sequence seq = this.sequences.get(name);
		if (seq != null) {
			return (seq);
		}

		DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sc = (DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration) this.sequenceConfig
				.get(name);
		// Follows the same steps as getProcessor, with 5101 for an unknown name and 5102 for load
		// failures or a null instance.
		if (sc == null) {
			LOGGER.fatal("Error Code: MW5101 Sequence definition doesnt exist: "
					+ name);
			throw new ControllerException("5101",
					"Sequence definition doesnt exist.");
		}

		try {
			seq = (Sequence) MiddlewareClassloaderFactory
					.getClassLoaderManager().getInstance(sc.getClass1());
		} catch (Exception ex) {
			LOGGER.fatal("Error Code: MW5102 Problem in loading/creating the Sequence class -"
					+ name, ex);
			throw new ControllerException("5102",
					"problem in loading/creating the Sequence class.");
		}

		if (seq == null) {
			LOGGER.fatal("Error Code: MW5102 Problem in loading/creating the Sequence class -"
					+ name);
			throw new ControllerException("5102",
					"problem in loading/creating the Sequence class.");
		}

		LOGGER.debug(name + " Sequence is loaded ");
		try {
			// A failed initConfig is rethrown with the sequence's own code and message, and
			// nothing is cached.
			seq.initConfig(sc, this);
		} catch (SequenceInitializationException sie) {
			MiddlewareUtils.maskTrace(" Problem in initializing the Sequence "
					+ name, sie);
			throw new ControllerException(sie.getErrorCode(), sie.getMessage());
		}

		LOGGER.debug(name + " Sequence is initialized ");

		this.sequences.put(name, seq);

		return (seq);
	}

	/**
	 * @return Returns the processorConfig.
	 */
	public HashMap<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration> getProcessorConfig() {
		// Returns the live map rather than a copy, so callers see reloads, and any change they
		// make affects lookups.
		return this.processorConfig;
	}

	/**
	 * @return Returns the sequenceConfig.
	 */
	public HashMap<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration> getSequenceConfig() {
		return this.sequenceConfig;
	}

	/**
	 * @return Returns the appConfig.
	 */
	public HashMap<String, String> getAppConfig() {
		// Also the live map; keys have the "appid:channel" form built in load.
		return this.appConfig;
	}

	/**
	 * @return Returns the channelConfig.
	 */
	public HashMap<String, String> getChannelConfig() {
		return this.channelConfig;
	}

	/*
	 * Builds the processor Configuration from the <config> attributes, or
	 * returns null when none are defined.
	 */
	private Configuration getConfiguration(
			DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc) {
		// A config element with no attributes gives an empty configuration rather than null; when
		// attributes share a name, the last one wins.
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config cfg = pc
				.getConfig();

		if (cfg != null) {
			DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config.Attr[] attr = cfg
					.getAttrArray();
			HashMap<String, Attribute> attrs = new HashMap<>();
			for (int i = 0; (attr != null) && (i < attr.length); i++) {
				attrs.put(attr[i].getName(), new Attribute(attr[i].getName(),
						attr[i].getType(), attr[i].getValue()));
			}

			return (new ConfigurationImpl(attrs));
		}

		return (null);
	}
	
	/**
	 * Converts a device cookie from the HTTP client model into a servlet cookie, returning null
	 * for null input.
	 */
	public static javax.servlet.http.Cookie servletCookieFromApacheCookie(Cookie apacheCookie) {
    	if (apacheCookie == null)
    		return null;
    	String name = apacheCookie.getName();
    	String value = apacheCookie.getValue();
    	javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(name, value);

    	// Domain, path and comment are copied only when set; the secure flag and version are
    	// copied every time.
    	value = apacheCookie.getDomain();
    	if (value != null)
    		cookie.setDomain(value);
    	value = apacheCookie.getPath();
    	if (value != null)
    		cookie.setPath(value);
    	cookie.setSecure(apacheCookie.isSecure());
    	value = apacheCookie.getComment();
    	if (value != null)
    		cookie.setComment(value);
    	cookie.setVersion(apacheCookie.getVersion());
    	
    	// copy expiry date (and hence max age) if set
    	Date expiryDate = apacheCookie.getExpiryDate();
    	if (expiryDate != null) {
    		// The remaining lifetime is truncated to whole seconds: an expiry 90,500 ms ahead
    		// gives a max age of 90. An expiry already past gives a negative value, which the
    		// servlet API treats as a cookie dropped when the browser closes; without an expiry
    		// the servlet default of -1 stays.
    		long maxAge = (expiryDate.getTime()-System.currentTimeMillis())/1000;
    		cookie.setMaxAge((int)maxAge);
    	}
    	return cookie;
    }
}
