/*
 * Reads an XML controller definition into name-keyed maps of processor and sequence
 * configurations, plus app and channel routing tables. It then serves each request by choosing a
 * sequence name from the request's appID and channel, and builds sequences and processors on first
 * use through a class loader, caching them. The static processHttpRequest methods turn a servlet
 * request into a DataControllerRequest, copy servlet attributes onto it and run the controller
 * returned by DataController.InstanceManager. They return the result, or a Result built from a
 * controller exception, as a JSON string; for pass-through responses they copy the backend status,
 * headers and body to the servlet response instead. processDataRequest throws unless init has
 * loaded a configuration, and reloadConfig empties every map, including cached instances, before
 * reading the same source again.
 */
package com.solvavo.middleware.controller.impl;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.AppConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.AppConfiguration.Application;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration.Channel;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration;
import com.solvavo.middleware.config.Observer;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.processor.impl.ConfigurationImpl;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.IRequestData;
import com.solvavo.middleware.sequence.AsyncSequence;
import com.solvavo.middleware.sequence.Sequence;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MetricsBeanUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ResponseUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.cookie.Cookie;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * This is the implementation of {@link DataController} interface. This
 * implementation reads controller properties from config XML and using this
 * config is loads, initializes and invokes processors/sequences for processing
 * incoming requests.
 * 
 * 
 */
public class DataControllerImpl implements DataController {

	private static final Logger LOGGER = LogManager.getLogger(DataControllerImpl.class);

	/**
	 * One handler instance is shared by every asynchronous request; it is placed under the
	 * "handler" key of each new context built by the asynchronous processDataRequest.
	 */
	private static final DataControllerImplAsyncHandler CONTROLLER_IMPL_ASYNC_HANDLER = new DataControllerImplAsyncHandler();
	/**
	 * Becomes true only after the first load completes without an exception, so a failed load
	 * leaves it false and a later init can try again; reloadConfig never changes it.
	 */
	private boolean initialized = false;
	/**
	 * Set only by init(String); when it is not blank, reloadConfig reads this file again,
	 * otherwise it reads ControllerDef.xml from the class loader.
	 */
	private String configFileName;
	/**
	 * Cache of built processors keyed by the name passed to getProcessor; it fills lazily and is
	 * emptied by reloadConfig.
	 */
	private final HashMap<String, Processor> processors;
	/**
	 * Processor definitions keyed by their trimmed configured name; a later entry with the same
	 * trimmed name replaces an earlier one.
	 */
	private final HashMap<String, ProcessorConfiguration> processorConfig;
	private final HashMap<String, SequenceConfiguration> sequenceConfig;
	/**
	 * Maps "appid:channel" to a sequence name, for example "A1:web" to "webSeq"; checked before
	 * channelConfig in getSequence(String, String).
	 */
	private final HashMap<String, String> appConfig;
	/**
	 * Maps a channel name to a sequence name, used when no app-specific entry matches.
	 */
	private final HashMap<String, String> channelConfig;
	/**
	 * Cache of built and initialized sequences keyed by sequence name, filled by
	 * getSequence(String).
	 */
	private final HashMap<String, Sequence> sequences;
	/**
	 * Loader used to instantiate the processor and sequence classes named in the configuration.
	 */
	private final ClassLoader classLoader;

	public DataControllerImpl() {
		// Defaults to the loader that loaded this class.
		this(DataControllerImpl.class.getClassLoader());
	}

	public DataControllerImpl(ClassLoader classLoader) {
		processors = new HashMap<>();
		processorConfig = new HashMap<>();
		sequenceConfig = new HashMap<>();
		appConfig = new HashMap<>();
		channelConfig = new HashMap<>();
		sequences = new HashMap<>();
		this.classLoader = classLoader;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.controller.DataController#init()
	 */
	@Override
	public void init() throws ControllerInitializationException {
		// configFileName stays unset on this path, so a later reloadConfig reads the same
		// classpath resource again.
		init(this.getClass().getClassLoader().getResourceAsStream("ControllerDef.xml"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.controller.DataController#init(java.lang.
	 * String)
	 */
	@Override
	public void init(String configFileName) throws ControllerInitializationException {
		try {
			// The name is recorded before the file is opened, so it is kept even when opening
			// fails; a missing file surfaces as FileNotFoundException, an IOException, wrapped as
			// CONTROLLER_NOT_INITIALIZED.
			this.configFileName = configFileName;
			init(new FileInputStream(configFileName));
		} catch (IOException e) {
			throw new ControllerInitializationException(Opstatus.CONTROLLER_NOT_INITIALIZED, e);
		}
	}

	/**
	 * Initializes DataController before using it. DataController class needs to
	 * be initialized before using it for processing incoming requests.
	 * 
	 * @param controllerFileStream
	 *            InputStream
	 * @throws ControllerInitializationException
	 */
	public void init(InputStream controllerFileStream) throws ControllerInitializationException {
		// Once initialized, later calls return without reading the given stream, so a second init
		// cannot swap the configuration; reloadConfig is the way to re-read it.
		if (!initialized) {
			load(controllerFileStream);
			initialized = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.controller.DataController#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Loading only adds entries to the maps and never clears them, which is why reloadConfig
	 * empties them first; synchronized so it cannot overlap a reload or a cached lookup.
	 */
	private synchronized void load(InputStream controllerFileStream) throws ControllerInitializationException {
		LOGGER.info("configuration loading started");
		try {
			// Elements without a namespace are loaded as if they were in
			// config.middleware.solvavo.com, so unqualified config files still bind to the
			// generated schema types.
			Map<String, String> nsSubst = new HashMap<>();
			nsSubst.put("", "config.middleware.solvavo.com");
			XmlOptions parseOptions = new XmlOptions();
			parseOptions.setLoadSubstituteNamespaces(nsSubst);
			DataControllerConfigDocument dccd = DataControllerConfigDocument.Factory.parse(controllerFileStream,
					parseOptions);
			DataControllerConfig dcd = dccd.getDataControllerConfig();
			ProcessorConfiguration[] pc = dcd.getProcessorConfigurationArray();
			for (int i = 0; i < pc.length; i++) {
				String name = pc[i].getName();
				LOGGER.debug("Adding Processor : {}", name);
				// Keys are trimmed, but getProcessor and getSequence look up the name exactly as
				// given, so callers must pass names without surrounding spaces.
				processorConfig.put(name.trim(), pc[i]);
			}
			LOGGER.debug("Processor configurations loaded");
			SequenceConfiguration[] sc = dcd.getSequenceConfigurationArray();
			for (int i = 0; i < sc.length; i++) {
				String name = sc[i].getName();
				LOGGER.debug("Adding Sequence : {}", name);
				sequenceConfig.put(name.trim(), sc[i]);
			}
			LOGGER.debug("Sequence configurations loaded");
			AppConfiguration ac = dcd.getAppConfiguration();
			if (ac != null) {
				Application[] ap = ac.getApplicationArray();
				if (ap != null) {
					for (int i = 0; i < ap.length; i++) {
						String id = ap[i].getAppid();
						String channel = ap[i].getChannelName();
						// An application entry without an appid, channel or sequence is skipped
						// without a log message.
						if (id != null && channel != null && ap[i].getSequence() != null)
							appConfig.put(id.trim() + ":" + channel.trim(), ap[i].getSequence().trim());
					}
				}
				LOGGER.debug("Application configurations loaded");
			}
			ChannelConfiguration cc = dcd.getChannelConfiguration();
			if (cc != null) {
				Channel ch[] = cc.getChannelArray();
				if (ch != null) {
					for (int i = 0; i < ch.length; i++) {
						String channelName = ch[i].getName();
						LOGGER.debug("Adding Channel: {}", channelName);
						// A channel without a name or sequenceName is logged and skipped rather
						// than failing the load.
						if (channelName != null && ch[i].getSequenceName() != null) {
							channelConfig.put(channelName.trim(), ch[i].getSequenceName().trim());
						} else {
							LOGGER.debug("Either Channel is not defined or sequenceName attribute is missing for : {}",
									channelName);
						}
					}
				}
				LOGGER.debug("Application configurations loaded");
			}
		} catch (IOException | XmlException ex) {
			// Read and parse failures both become the same initialization error, so callers cannot
			// tell a bad stream from invalid XML by the opstatus.
			throw new ControllerInitializationException(Opstatus.CONTROLLER_NOT_INITIALIZED, ex);
		}
		LOGGER.debug("configurations loading ended");
	}

	@Override
	public synchronized void reloadConfig() throws ControllerInitializationException {
		try {
			processorConfig.clear();
			sequenceConfig.clear();
			appConfig.clear();
			channelConfig.clear();
			sequences.clear();
			processors.clear();
			if (StringUtils.isNotBlank(configFileName))
				load(new FileInputStream(configFileName));
			else
				load(this.getClass().getClassLoader().getResourceAsStream("ControllerDef.xml"));
			LOGGER.debug("Configuration is reloaded");
		} catch (Exception e) {
			throw new ControllerInitializationException(Opstatus.CONTROLLER_NOT_INITIALIZED, e);
		}

	}
	
	/**
	 * Resolves a sequence name in three steps: the exact "appid:channel" key, then the channel
	 * alone, then "default". For appid "A1" and channel "web", a missing "A1:web" with
	 * channelConfig web→"webSeq" yields "webSeq", and with neither present yields "default". A
	 * null appid is concatenated as the text "null".
	 */
	public String getSequence(String appid, String channelName) {
		String key = appid + ":" + channelName;
		String seqName = appConfig.get(key);
		if (seqName == null) {
			seqName = channelConfig.get(channelName);
			if (seqName == null) {
				seqName = "default";
				LOGGER.debug("Sequence is not configured for app - {}, channel -{} default sequence is choosen",
						appid, channelName);
			}
		}
		return seqName;
	}
	
	public static String processHttpRequest(HttpServletRequest request, HttpServletResponse response,
			HashMap<String, String> additionalRequestParams) throws ControllerInitializationException {
		// The controller instance comes from the shared instance manager, not from a
		// DataControllerImpl built here, so this static method works with whatever DataController
		// that manager supplies.
		DataController dc = DataController.InstanceManager.getInstance();
		Object cacheObj = request.getAttribute("cacheid");
		// The configured value is cast straight to Boolean; the cache id is logged, masked, only
		// when session distribution is enabled.
		if ((Boolean) CacheProperties.SESSION_DISTRIBUTION.getFromConfig()) {
			MaskUtils.logDebugWithMasking("Cache id provided by memcache", "cacheid",
					String.valueOf(cacheObj));
		}
		// The first request triggers initialization from the configured file path; later requests
		// find the controller already initialized.
		if (!dc.isInitialized()) {
			// if not already initialized initialize controller
			dc.init(ConfigPathUtil.getDataControllerConfigFilePath());
		}
		// The request must already carry an IRequestData under "requestdata"; it supplies the
		// service id, the app cache, the gateway wrapper and both pass-through flags.
		IRequestData requestData = (IRequestData) request
				.getAttribute("requestdata");
		String serviceId = requestData.getServiceId();		
		// create new DataControllerRequest object using HTTP Servlet Request
		// object
		DataControllerRequest drequest = DataControllerRequestFactory.newInstance(request, additionalRequestParams);
		// Add memcache object to the requestObject
		drequest.setAttribute("cacheid", cacheObj);
		// Servlet attributes are copied onto the controller request so sequences and processors
		// can reach them without the servlet request.
		drequest.setAttribute("tenantBean", request.getAttribute("tenantBean"));
		drequest.setAttribute("cacheDirector",
				RequestUtils.getAttribute(request, "cacheDirector"));
		drequest.setAttribute("appregistry_Cache",requestData.getAppCache());
		drequest.setAttribute("gatewaywrapperobject",requestData.getMbaasGateWayWrapper());
		drequest.setAttribute("metricsBean", request.getAttribute("metricsBean"));
		drequest.setAttribute("requestcontext",request.getAttribute("requestcontext"));
		
		// For request pass-through, the raw body stream is handed on under passThruHttpEntity so
		// the backend call can forward it unparsed.
		if (requestData.getRequestPassThrough()){
			drequest.setAttribute("passThruHttpEntity", getStream(request));
		}
		// create new DataControllerResponse instance to store result data
		DataControllerResponse dresponse = new DataControllerResponseImpl();
		// Result object for json
		Result result = null;

		// processDataRequest method processes incoming request and return
		// result
		String responseStr = null;
		try {
			dresponse = dc.processDataRequest(drequest);
			
			// With response pass-through only the status is set here; headers and body are copied
			// in the finally block. Otherwise the JSON body is taken from the chunkedresults_json
			// attribute.
			if (requestData.getResponsePassThrough()) {
				response.setStatus(dresponse.getStatusCode());
			} else {
				responseStr = (String) dresponse.getAttribute("chunkedresults_json");
			}
		} catch (ControllerException ce) {
			if (!requestData.getResponsePassThrough()) {
				// A Result left by the sequence before it failed is reused so its data reaches the
				// client, then cleared from the request.
				if (drequest.getAttribute("ResultOnException") != null) {
					result = (Result) drequest.getAttribute("ResultOnException");
					drequest.setAttribute("ResultOnException", null);
				} else {
					result = new Result();
				}
				MetricsBeanUtils.addParamToMetricsBean(request, "errstack", ExceptionUtils.getFullStackTrace(ce));
				// When an MF code is returned, the request id is added to the body and the code is
				// stored as a header so the finally block can send it as X-Kony-MFCode.
				String mfCode = ExceptionUtil.addErrorAttributes(result, ce);
				// Code Added for adding requestId in case of Errors
				if (mfCode != null) {
					result.addStringParam("requestid", RequestUtils.getRequestId(request));
					dresponse.getHeaders().put("X-Kony-MFCode", mfCode);
				}

				drequest.setAttribute("results", result);
				//construct JSON String from Result Object
				try {
					// If conversion fails the error is logged and responseStr stays null, so the
					// caller receives null rather than an exception.
					responseStr = ResultToJSON.convert(result, dresponse);
				} catch (Exception je) {
					LOGGER.error("Json String Syntax Error while Constructing JSON String"
							+ " from Result Object for service:{}", serviceId, je);
				}
			} else {
				updatePassThroughErrorResponse(response, dresponse, ce);
			}
		} catch (ControllerInitializationException ce) {
			// This path differs from the ControllerException path: the stack trace goes onto a
			// servlet request attribute, not the metrics bean, no MF code header is set, and the
			// cache id is put in the body when cookies are not supported.
			if (!requestData.getResponsePassThrough()) {
				if (drequest.getAttribute("ResultOnException") != null) {
					result = (Result) drequest.getAttribute("ResultOnException");
					drequest.setAttribute("ResultOnException", null);
				} else {
					result = new Result();
				}
				ExceptionUtil.addErrorAttributes(result, ce);
				// Adding errstack to request object
				request.setAttribute("errstack", ExceptionUtils.getFullStackTrace(ce));
				// Cookie support counts as on only when the attribute is present and TRUE; a
				// missing attribute means unsupported.
				boolean isCookieSupported = request.getAttribute("isCookieSupported") != null
						&& Boolean.valueOf((Boolean) request.getAttribute("isCookieSupported"));
				cacheObj = request.getAttribute("cacheid");
				if (!isCookieSupported && cacheObj != null) {
					result.addStringParam("cacheid", (String) cacheObj);
				}
				drequest.setAttribute("results", result);
				//construct JSON String from Result Object
				try {
					responseStr = ResultToJSON.convert(result, dresponse);
				} catch (Exception je) {
					LOGGER.error("Json String Syntax Error while Constructing JSON String from Result Object : ", je);
				}
			} else {
				updatePassThroughErrorResponse(response, dresponse, ce);
			}
		} finally {
			// Runs on success and failure alike; custom metrics gathered during the request are
			// handed to the services manager, and errors doing so are only logged.
			KonyCustomMetrics customMetrics = (KonyCustomMetrics) drequest.getAttribute("customMetrics");
			try {
				if (customMetrics != null) {
					drequest.getServicesManager().getKonyCustomMetrics()
							.addCustomMetrics(customMetrics.getCustomMetrics());
				}
			} catch (AppRegistryException | MetricsException e) {
				LOGGER.error("Error while adding custom metrics to metrics bean", e);
			}
			if (requestData.getResponsePassThrough()) {
				// IllegalStateException from writing headers or the backend body to the servlet
				// response is logged, so the finally block never throws it.
				try {
					ResponseUtils.addResponseHeadersToServletResponse(response, dresponse);
					ResponseUtils.copyBackendResponseToServletResponse(response, dresponse);
				} catch (IllegalStateException e) {
					LOGGER.error("Error while setting pass through response", e);
				}
			} else {
				// The JSON sent to the client is also recorded in the metrics bean when it is not
				// blank.
				if (StringUtils.isNotBlank(responseStr)) {
					MetricsBeanUtils.addParamToMetricsBean(request, "mw_response_context_data", responseStr);
				}
				// The response is null when called through the overload that takes no servlet
				// response, so cookies and headers are not written then.
				if (response != null) {
					/* add cookies to hhtp response */
					List<org.apache.http.cookie.Cookie> cookiesList = dresponse.getDeviceCookies();
					if (cookiesList != null) {
						for (org.apache.http.cookie.Cookie apacheCookie : cookiesList) {

							String cookieName = apacheCookie.getName();
							// Backend cookies named cacheid or JSESSIONID are not forwarded, and
							// nameless cookies are skipped.
							if (cookieName != null && !"cacheid".equals(cookieName)
									&& !("JSESSIONID".equals(cookieName))) {
								javax.servlet.http.Cookie httpcookie = servletCookieFromApacheCookie(apacheCookie);
								response.addCookie(httpcookie);
							}
						}
					}
					/* add headers to http response */
					ResponseUtils.addResponseHeaders(request, response, dresponse.getDeviceHeaders());
					// Add Status Headers to response
					Map<String, String> statusHeaderMap = new HashMap<>();
					statusHeaderMap.put("X-Kony-Service-Opstatus",
							(String) dresponse.getHeaders().get("X-Kony-Service-Opstatus"));
					statusHeaderMap.put("X-Kony-Service-Message",
							(String) dresponse.getHeaders().get("X-Kony-Service-Message"));
					String requestId = RequestUtils.getRequestId(request);
					// A null id becomes an empty string, and CR or LF become spaces so the value
					// stays on one header line.
					requestId = (requestId == null) ? "" : requestId.replace('\r', ' ').replace('\n', ' ');
					statusHeaderMap.put("X-Kony-RequestId", requestId);
					String mfCode = (String) dresponse.getHeaders()
							.get("X-Kony-MFCode");
					// The MF code header is sent only when the error path stored a non-blank code.
					if (StringUtils.isNotBlank(mfCode)) {
						statusHeaderMap.put("X-Kony-MFCode", mfCode);
					}
					ResponseUtils.addResponseHeaders(request, response, statusHeaderMap);
				}
			}
		}
		return responseStr;
	}


	/**
	 * Reads the body from the wrapper's stored stream data when the request is a
	 * KHttpServletRequestWrapper, otherwise from the container's input stream; an IOException is
	 * logged and null is returned.
	 */
	private static InputStream getStream(HttpServletRequest request) {
		InputStream inputStream = null;
		try {
			if (request instanceof KHttpServletRequestWrapper) {
				inputStream = ((KHttpServletRequestWrapper) request).getStreamData();
			} else {
				inputStream = request.getInputStream();
			}
		} catch (IOException e) {
			LOGGER.error("Unable to get the request stream", e);
		}

		return inputStream;
	}

	/**
	 * Writes a pass-through error: the exception's HTTP status is applied unless it is -1, and a
	 * text body (the message, or toString when the message is null) is written only when no
	 * chunkedresults_json was produced.
	 */
	public static void updatePassThroughErrorResponse(HttpServletResponse response,
			DataControllerResponse dresponse, MiddlewareException me) {
		LOGGER.error("Error in passthru reponse phase ", me);
		// publish status code from backend
		if (me.getHttpStatusCode() != -1) {
			response.setStatus(me.getHttpStatusCode());
		}
		// Set the error response
		if (dresponse.getAttribute("chunkedresults_json") == null) {
			String errorResponse = me.getMessage() != null ? me.getMessage() : me.toString();
			PrintWriter pw = null;
			try {
				pw = response.getWriter();
				pw.write(errorResponse);
				pw.flush();
			} catch (IOException e) {
				LOGGER.error("Error while setting passthru error reponse ", e);
			} finally {
				// The writer is closed even when writing fails.
				Closer.closeQuietly(pw);
			}
		}
	}

	public static String processHttpRequest(HttpServletRequest request, HttpServletResponse response)
			throws ControllerInitializationException {
		// Path parameters come from the frontend_path_params attribute and may be null.
		HashMap<String, String> pathParams = (HashMap<String, String>) RequestUtils.getAttribute(request,
				"frontend_path_params");
		return processHttpRequest(request, response, pathParams);
	}

	public static String processHttpRequest(HttpServletRequest request,
			HashMap<String, String> additionalRequestParams) throws ControllerInitializationException {
		// Passes a null servlet response, so only the JSON string is produced and no cookies or
		// headers are written.
		return processHttpRequest(request, null, additionalRequestParams);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.controller.DataController#
	 * processDataRequest(com.solvavo.middleware.controller.
	 * DataControllerRequest)
	 */
	@Override
	public DataControllerResponse processDataRequest(DataControllerRequest request)
			throws ControllerInitializationException, ControllerException {
		// Prepare Sequence
		Sequence seq = prepareSequence(request);

		// execute Sequence
		DataControllerResponse response = seq.execute(request);

		// process DataControllerResponse
		processResponse(request, response);

		return response;
	}

	/*
	 * add attributes from main request to response based on what properties are
	 * exposed at controller level
	 */
	private void processResponse(DataControllerRequest request, DataControllerResponse response) {
		LOGGER.debug("Following are parameters of controller response");
		// copy result object

		if (response.getAttribute("chunkedresults_json") == null) 
		{
			// A sequence may leave its JSON on either the request or the response; the request's
			// value is copied only when the response has none, so a value set on the response
			// wins.
			response.setAttribute("chunkedresults_json", request.getAttribute("chunkedresults_json"));
		}
	}

	@SuppressWarnings("unchecked")
	private Sequence prepareSequence(DataControllerRequest request) throws ControllerException {
		// Throws before any parameter is read when init has not loaded a configuration.
		if (!initialized) {
			throw new ControllerException(Opstatus.CONTROLLER_NOT_INITIALIZED);
		}
		String appID = request.getParameter("appID");
		String serviceID = request.getParameter("serviceID");
		String channel = request.getParameter("channel");
		if (channel == null) {
			throw new ControllerException(Opstatus.CONTROLLER_CHANNEL_MISSING);
		}
		// Only the sms, wap-ad and rc-ad channels may omit appID and serviceID; the channel itself
		// is always required.
		if (!channel.equals("sms") && !channel.equals("wap-ad") && !channel.equals("rc-ad")) {
			// Validate appID and serviceID
			if (appID == null || serviceID == null) {
				throw new ControllerException(Opstatus.CONTROLLER_MANDATORY_PARAMS_MISSING);
			}
		}
		// An existing session is reused, and one is created only when none exists; the attribute
		// dump below runs only for a reused session with debug logging on.
		Session session = request.getSession(false);
		boolean callService = true;
		LOGGER.debug("Using an already created session and purposely not creating one here.");

		if (session == null) {
			session = request.getSession(true);
			LOGGER.debug("Creating a new session in process data request.");
		} else if (LOGGER.isDebugEnabled()) {
			if ((Boolean) CacheProperties.SESSION_DISTRIBUTION.getFromConfig())
				MaskUtils.logDebugWithMasking("Reusing the existing session.", "sessionid", session.getId());

			// use this to print all information in the session
			try {
				StringBuffer buf = new StringBuffer(128);
				buf.append("Following are parameters of the session of controller request");
				Map<String, Object> sessionMap = Enumerations.toMap(session.getAttributeNames(),
						session::getAttribute);
				Iterator<Entry<String, Object>> itr = sessionMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<String, Object> entry = itr.next();
					Object value = entry.getValue();
					// String values whose keys are on the mask list are masked before logging; any
					// failure while building the dump is logged and does not stop the request.
					if (value instanceof String && MaskUtils.getKeyList().contains(entry.getKey()))
						value = MaskUtils.maskString((String) value);
					buf.append(" ").append(entry.getKey()).append(" = ").append(value);
				}
				LOGGER.debug(buf.toString());
			} catch (Exception ex) {
				LOGGER.error("Error Caught.", ex);
			}
		}
		// Always true on this path, published as a request attribute for later stages.
		request.setAttribute("callService", callService);
		String sequenceName = getSequence(appID, channel);
		LOGGER.debug("Sequence choosen is {}", sequenceName);

		// The name is resolved first, then turned into a cached or newly built sequence instance;
		// an unknown name throws CONTROLLER_SEQUENCE_NOT_EXIST.
		return getSequence(sequenceName);
	}

	/**
	 * Returns {@link Processor} object given the name of the processor present
	 * in configuration.
	 * 
	 * @param name
	 *            the name of the processor.
	 * @return instance of {@link Processor} interface.
	 * @throws ControllerInitializationException
	 */
	@Override
	public synchronized Processor getProcessor(String name) throws ControllerInitializationException {
		// Processors are created once per name and then cached until reloadConfig. Lookups are
		// synchronized on this controller, the same lock reloadConfig holds.
		Processor pr = processors.get(name);
		// A cached processor is returned as is, so initConfig runs once per name until
		// reloadConfig clears the cache.
		if (pr != null) {
			return pr;
		}
		ProcessorConfiguration pc = processorConfig.get(name);
		if (pc == null) {
			throw new ControllerInitializationException(Opstatus.CONTROLLER_PROCESSOR_NOT_EXIST, name);
		}
		try {
			// The class named by the definition's class attribute is created through the
			// controller's loader; a processor that is also an Observer is registered for DB
			// configuration notices.
			pr = (Processor) ReflectionUtils.newInstanceQuietly(classLoader, pc.getClass1());
			if (pr instanceof Observer) {
				DBConfigSubject.getInstance().registerObserver((Observer) pr);
			}

		} catch (Exception ex) {
			throw new ControllerInitializationException(Opstatus.CONTROLLER_LOADING_PROCESSOR_FAILED, ex, name);
		}
		// A null instance with no exception is reported as the same loading failure.
		if (pr == null) {
			throw new ControllerInitializationException(Opstatus.CONTROLLER_LOADING_PROCESSOR_FAILED, name);
		}
		LOGGER.debug("{} Processor is loaded.", name);
		// cfg is null when the definition has no Config element, and it is passed to initConfig
		// that way.
		Configuration cfg = getConfiguration(pc);
		pr.initConfig(name, cfg);
		LOGGER.debug("{} Processor is initialized.", name);
		// Store this in processors
		processors.put(name, pr);
		return pr;
	}

	/**
	 * Returns {@link ProcessorConfiguration} object given the name of the
	 * processor present in configuration.
	 * 
	 * @param name
	 *            the name of the processor.
	 * @return instance of {@link ProcessorConfiguration} object.
	 * @throws ControllerException
	 */
	@Override
	public ProcessorConfiguration getProcessorConfiguration(String name) throws ControllerException {
		// Only reads the definition map and never builds a processor; an unknown name gives a
		// ControllerException rather than an initialization error.
		ProcessorConfiguration pc = processorConfig.get(name);
		if (pc == null) {
			throw new ControllerException(Opstatus.CONTROLLER_PROCESSOR_NOT_EXIST, name);
		}
		return pc;
	}

	/**
	 * Builds a Configuration from the Config element's attributes keyed by name, so a repeated
	 * name keeps the last value; a Config with no attributes gives an empty ConfigurationImpl, and
	 * no Config gives null.
	 */
	private Configuration getConfiguration(ProcessorConfiguration pc) {
		ProcessorConfiguration.Config cfg = pc.getConfig();
		if (cfg != null) {
			ProcessorConfiguration.Config.Attr[] attr = cfg.getAttrArray();
			HashMap<String, Attribute> attrs = new HashMap<>();
			for (int i = 0; attr != null && i < attr.length; i++) {
				attrs.put(attr[i].getName(), new Attribute(attr[i].getName(), attr[i].getType(), attr[i].getValue()));
			}
			return new ConfigurationImpl(attrs);
		}
		return null;
	}

	/**
	 * Returns {@link Sequence} object given the name of the sequence present in
	 * configuration.
	 * 
	 * @param name
	 *            the name of the sequence.
	 * @return instance of {@link Sequence} interface.
	 * @throws ControllerException
	 */
	@Override
	public synchronized Sequence getSequence(String name) throws ControllerException {
		// Built and cached the same way as processors: a cache hit returns at once, and a miss
		// instantiates the configured class and initializes it before caching.
		Sequence seq = sequences.get(name);
		if (seq != null) {
			return seq;
		}
		SequenceConfiguration sc = sequenceConfig.get(name);
		if (sc == null) {
			throw new ControllerException(Opstatus.CONTROLLER_SEQUENCE_NOT_EXIST);
		}
		try {
			seq = (Sequence) ReflectionUtils.newInstanceQuietly(classLoader, sc.getClass1());
		} catch (Exception ex) {
			throw new ControllerException(ex, Opstatus.CONTROLLER_LOADING_SEQUENCE_FAILED, name);
		}
		if (seq == null) {
			throw new ControllerException(Opstatus.CONTROLLER_LOADING_SEQUENCE_FAILED, name);
		}
		LOGGER.debug("{} Sequence is loaded.", name);
		try {
			// The sequence receives this controller, so its setup can call getProcessor; that call
			// re-enters the lock already held here. An initialization error is rethrown as a
			// ControllerException that keeps its opstatus and HTTP status.
			seq.initConfig(sc, this);
		} catch (ControllerInitializationException sie) {
			throw new ControllerException(sie.getOpstatusCode(), sie.getHttpStatusCode(), sie.getMessage(), sie);
		}
		LOGGER.debug("{} Sequence is initialized.", name);
		// Store this in sequences
		sequences.put(name, seq);
		return seq;
	}

	public HashMap<String, ProcessorConfiguration> getProcessorConfig() {
		// Returns the live map, not a copy, so changes made by a caller affect routing and lookups
		// directly.
		return processorConfig;
	}

	public HashMap<String, SequenceConfiguration> getSequenceConfig() {
		return sequenceConfig;
	}

	public HashMap<String, String> getAppConfig() {
		return appConfig;
	}

	public HashMap<String, String> getChannelConfig() {
		return channelConfig;
	}
	@Override
	public void processDataRequest(DataControllerRequest request, Context parentContext) {
		// A new child context links back to the caller's context under parentContext. The resolved
		// sequence must implement AsyncSequence; any other type fails the cast with an uncaught
		// ClassCastException.
		Context context = new Context();
		context.put("parentContext", parentContext);
		// execute Sequence
		AsyncSequence seq;
		try {
			seq = (AsyncSequence) prepareSequence(request);
		} catch (ControllerException ex) {
			// Preparation errors go to the parent context's handler with an empty response instead
			// of being thrown, and the sequence is never run.
			DataControllerResponse response = new DataControllerResponseImpl();
			AsyncHandler handler = (AsyncHandler) parentContext.getHandler();
			handler.onError(request, response, ex, parentContext);
			return;
		}
		// Results of the sequence are routed through the shared controller handler set in this
		// child context.
		context.put("handler", CONTROLLER_IMPL_ASYNC_HANDLER);
		seq.execute(request, context);
	}
	
	/*
	 * This methods convert ApacheCookie to servlet cookie
	 */
		public static javax.servlet.http.Cookie servletCookieFromApacheCookie(
				org.apache.http.cookie.Cookie apacheCookie) {
			// Copies name, value, secure flag and version, and copies domain, path and comment
			// only when set. A null cookie gives null.
			if (apacheCookie == null)
				return null;
			String name = apacheCookie.getName();
			String value = apacheCookie.getValue();
			javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(name, value);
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
			Date expiryDate = apacheCookie.getExpiryDate();
			if (expiryDate != null) {
				// Max age is the whole seconds left before expiry, truncated: an expiry 90,500 ms
				// ahead gives 90. A past expiry gives a negative value, which a servlet cookie
				// treats as not stored persistently.
				long maxAge = (expiryDate.getTime() - System.currentTimeMillis()) / 1000L;
				cookie.setMaxAge((int) maxAge);
			}
			return cookie;
		}
}
