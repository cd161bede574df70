/*
 * Reads an XML controller configuration into maps keyed by name, picks a sequence for each request
 * by app and channel, and creates Sequence and Processor objects by reflection on first use,
 * caching them per controller instance. The static processHttpRequest is the servlet-facing path:
 * it gets the shared controller, initializes it from a boot-config file if needed, wraps the
 * servlet request, runs processDataRequest, and turns the outcome or a controller exception into a
 * JSON string or a pass-through HTTP response. init must run before processDataRequest.
 * reloadConfig replaces the config maps and empties both object caches. The load, reload, lookup
 * and cache methods are synchronized on the controller instance.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.DataControllerConfigDocument;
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
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.exceptions.SequenceException;
import com.solvavo.middleware.exceptions.SequenceInitializationException;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.processor.impl.ConfigurationImpl;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.sequence.Sequence;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class DataControllerImpl implements DataController {
	private static final Logger LOGGER = Logger.getLogger(DataControllerImpl.class);
	/**
	 * Read once when the class loads, so later changes to the logger level do not turn the
	 * cache-id and session dumps on or off.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();
	/**
	 * Set only after load returns normally, so a failed init leaves this false and the next
	 * processHttpRequest call tries to initialize again.
	 */
	private boolean initialized_ = false;
	private String configFileName_ = null;
	/**
	 * Processor definitions keyed by trimmed name; a later definition with the same trimmed name
	 * replaces an earlier one.
	 */
	private final HashMap<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration> processorConfig_ = new HashMap<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration>();
	/**
	 * Sequence definitions keyed by trimmed name, looked up by getSequence(String) when a sequence
	 * is first built.
	 */
	private final HashMap<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration> sequenceConfig_ = new HashMap<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration>();
	/**
	 * Maps "appid:channel" to a sequence name, for example "shop:web" to "seqA"; checked before
	 * the channel-only mapping.
	 */
	private final HashMap<String, String> appConfig_ = new HashMap<String, String>();
	/**
	 * Maps a channel name to a sequence name; used when no app-specific entry matches.
	 */
	private final HashMap<String, String> channelConfig_ = new HashMap<String, String>();
	/**
	 * Lazily built, initialized Sequence objects by name; filled by getSequence(String) and
	 * emptied by reloadConfig.
	 */
	private final HashMap<String, Sequence> sequences_ = new HashMap<String, Sequence>();
	/**
	 * Lazily built, initialized Processor objects by name; filled by getProcessor and emptied by
	 * reloadConfig.
	 */
	private final HashMap<String, Processor> processors_ = new HashMap<String, Processor>();
	
	/**
	 * Static reference that getProcessor points at the latest instance's processors_ map itself,
	 * so it sees later additions to that map.
	 */
	private static HashMap<String, Processor> dprocessors_ = new HashMap();
	private static DataController dataController_ = null;

	public DataControllerImpl() {
	}

	/**
	 * A second call returns at once, even with a different file name; reloadConfig is the way to
	 * re-read the stored file.
	 */
	public void init(String configFileName) throws ControllerInitializationException {
		if (initialized_) {
			return; // already initialized. so return.
		}
		configFileName_ = configFileName;
		load();
		initialized_ = true;
	}

	public boolean isInitialized() {
		return initialized_;
	}

	/**
	 * Adds entries to the existing maps without clearing them, which is why reloadConfig clears
	 * them first. IO and XML parse errors both become code 5000.
	 */
	private synchronized void load() throws ControllerInitializationException {
		LOGGER.info("configuration loading started");
		try {
			XmlOptions parseOptions = null;
			Map<String, String> nsSubst = new HashMap<String, String>();
			nsSubst.put("", "config.middleware.solvavo.com");
			parseOptions = new XmlOptions();
			// Namespace substitution lets a config file parse into the generated config document
			// types.
			parseOptions.setLoadSubstituteNamespaces(nsSubst);
			DataControllerConfigDocument dccd = DataControllerConfigDocument.Factory.parse(new File(configFileName_), parseOptions);
			DataControllerConfigDocument.DataControllerConfig dcd = dccd.getDataControllerConfig();

			// gather all processor configs
			DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration[] pc = dcd.getProcessorConfigurationArray();
			for (int i = 0; i < pc.length; i++) {
				String name = pc[i].getName();
				LOGGER.debug("Adding Processor : " + name);
				// Names are trimmed so padded names in the file still match the trimmed sequence
				// names stored in appConfig_ and channelConfig_.
				processorConfig_.put(name.trim(), pc[i]);
			}
			LOGGER.debug("Processor configurations loaded");

			// gather all sequence configs
			DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration[] sc = dcd.getSequenceConfigurationArray();
			for (int i = 0; i < sc.length; i++) {
				String name = sc[i].getName();
				LOGGER.debug("Adding Sequence : " + name);
				sequenceConfig_.put(name.trim(), sc[i]);
			}
			LOGGER.debug("Sequence configurations loaded");

			// gather all application config
			DataControllerConfigDocument.DataControllerConfig.AppConfiguration ac = dcd.getAppConfiguration();
			if (ac != null) {
				DataControllerConfigDocument.DataControllerConfig.AppConfiguration.Application[] ap = ac.getApplicationArray();
				if (ap != null) {
					for (int i = 0; i < ap.length; i++) {
						String id = ap[i].getAppid();
						String channel = ap[i].getChannelName();
						// Entries missing the app id, channel or sequence are skipped without a
						// log message.
						if (id == null || channel == null || ap[i].getSequence() == null) {
							continue;
						}
						// For example appid " shop " with channel "web" and sequence "seqA " is
						// stored as "shop:web" mapped to "seqA".
						appConfig_.put(id.trim() + ":" + channel.trim(), ap[i].getSequence().trim());
					}
				}
				LOGGER.debug("Application configurations loaded");
			}

			// gather all channel config
			DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration cc = dcd.getChannelConfiguration();
			if (cc != null) {
				DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration.Channel[] ch = cc.getChannelArray();
				if (ch != null) {
					for (int i = 0; i < ch.length; i++) {
						String channelName=ch[i].getName();
						LOGGER.debug("Adding Channel : " + channelName);
						// Channels missing a name or sequenceName attribute are logged and
						// skipped, not rejected.
						if (channelName != null && ch[i].getSequenceName() != null) {
							channelConfig_.put(channelName.trim(), ch[i].getSequenceName().trim());
						}else {
							LOGGER.debug("Either Channel is not defined or sequenceName attribute is missing for : "
									+ channelName);
						}
					}
				}
				LOGGER.debug("Application configurations loaded");
			}

		} catch (IOException iex) {
			MiddlewareUtils.maskTrace(iex.getMessage(), iex);
			// The masked trace is logged, but the thrown exception carries only the generic code
			// 5000 and no cause.
			throw new ControllerInitializationException("5000", "Controller Configuration Initialization or loading Error");
		} catch (XmlException xex) {
			MiddlewareUtils.maskTrace(xex.getMessage(), xex);
			throw new ControllerInitializationException("5000", "Controller Configuration Initialization or loading Error");
		}
		LOGGER.debug("configurations loading ended");
	}
	
	@Override
	public synchronized void reloadConfig() throws ControllerInitializationException{
		// Every map is emptied, including the cached Sequence and Processor instances. After
		// reload they are created again from the new definitions on first use.
		// If loading fails, the previous config maps are put back and the Sequence and Processor
		// caches are left untouched, so the working configuration stays.
		HashMap<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration> oldProcessorConfig = new HashMap<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration>(processorConfig_);
		HashMap<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration> oldSequenceConfig = new HashMap<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration>(sequenceConfig_);
		HashMap<String, String> oldAppConfig = new HashMap<String, String>(appConfig_);
		HashMap<String, String> oldChannelConfig = new HashMap<String, String>(channelConfig_);
		// Clearing first is required because load only adds; without it, definitions removed from
		// the file would stay active.
		processorConfig_.clear();
		sequenceConfig_.clear();
		appConfig_.clear();
		channelConfig_.clear();
		boolean loaded = false;
		try {
			load();
			loaded = true;
		} finally {
			// The exception from load still propagates after the old maps are put back, so the
			// caller sees the failure.
			if (!loaded) {
				processorConfig_.clear();
				sequenceConfig_.clear();
				appConfig_.clear();
				channelConfig_.clear();
				processorConfig_.putAll(oldProcessorConfig);
				sequenceConfig_.putAll(oldSequenceConfig);
				appConfig_.putAll(oldAppConfig);
				channelConfig_.putAll(oldChannelConfig);
			}
		}
		// Reached only when load() succeeded; load() does not use these caches.
		sequences_.clear();
		processors_.clear();
		LOGGER.debug(" Configuration is reloaded ");
	}

	/**
	 * Lookup order: app-and-channel entry, then channel entry, then "default". For app "a1" on
	 * channel "web" it tries "a1:web", then "web". A null appid builds the key "null:web", which
	 * normally falls through to the channel entry.
	 */
	public synchronized String getSequence(String appid, String channelName) {
		String key = appid + ":" + channelName;
		String seqName = appConfig_.get(key);
		if (seqName == null) {
			seqName = channelConfig_.get(channelName);
			if (seqName == null) {
				seqName = "default";
				LOGGER.debug("Sequence is not configured for app - "+appid+", channel -"+channelName+" default sequence is choosen");
			}
		}
		return seqName;
	}

	public static String processHttpRequest(HttpServletRequest request,
			HttpServletResponse response, HashMap<String, String> additionalRequestParams) throws ControllerInitializationException {
		DataController dc = InstanceManager.getInstance();
		// The cache id set on the servlet request by earlier code is copied onto the controller
		// request below.
		Object cacheObj=request.getAttribute("cacheid");

		if(isDebug && EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			if(MiddlewareValidationListener.getKeyList().contains("cacheid"))
				LOGGER.debug( "\n IN MWServlet - CacheID provided by memcache: "+MiddlewareUtils.maskString((String) cacheObj));
			else
				LOGGER.debug( "\n IN MWServlet - CacheID provided by memcache: "+ (String) cacheObj + "\n");
		}

		//initialize only if i havent done so far
		if (!dc.isInitialized())
		{
			try {
				// The config path is the middleware home, a fixed boot-config folder, and the file
				// name from the controller.deffile property.
				String fileName = ConfigUtility.getProperty("controller.deffile");
				fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME()+"/middleware/middleware-bootconfig/"+fileName;
				dc.init(fileName);
			} catch (ControllerInitializationException cie) {
				// The original error code is only logged; callers receive a new exception with an
				// empty code.
				LOGGER.debug("IN MWServlet - Controller Initialization Exception. Error code: "+ cie.getErrorCode());
				throw new ControllerInitializationException("",
						"DataController Can not be Initialized");
			}
		}	


		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();

		// Parsing the URI yields the service id and the request and response pass-through flags
		// used throughout this method.
		RequestData requestData = ObjectServiceUtil.getRequestDatabyParsingRequestUri(request, requestURI, contextPath, new RequestData());

		String serviceId = requestData.getServiceId();

		DataControllerRequest drequest = DataControllerRequestFactory.newInstance(request, additionalRequestParams);
		drequest.setAttribute("cacheid", cacheObj);

		if(requestData.getRequestPassThrough() && request instanceof KHttpServletRequestWrapper) {
			// In request pass-through mode the raw body captured by the wrapper is handed on as an
			// attribute.
			drequest.setAttribute("passThruHttpEntity", ((KHttpServletRequestWrapper)request).getStreamData());
		}

		String responseStr = null;
		// Created up front so the catch and finally blocks have headers and cookies to read even
		// when processDataRequest throws.
		DataControllerResponse dresponse =  new DataControllerResponseImpl();
		try {
			dresponse = dc.processDataRequest(drequest);
			// Pass-through responses copy the status here and stream the body in the finally
			// block; otherwise the JSON body is read from the response attribute.
			if(requestData.getResponsePassThrough()) {
				response.setStatus(dresponse.getStatusCode());
			} else {
				responseStr = (String)dresponse.getAttribute("chunkedresults_json");
			}
		} catch (ControllerException ce) {
			String jsonString = "";
			if(!requestData.getResponsePassThrough()) {
				Result result = null;
				// A partial Result stored on the request earlier is reused so its data reaches the
				// client with the error; the attribute is cleared afterwards.
				if(drequest.getAttribute("ResultOnException") != null) {
					result = (Result)drequest.getAttribute("ResultOnException");
					drequest.setAttribute("ResultOnException", null);
				} else {
					result = new Result();
				}
				result.setParam(new Param("service", serviceId, "string"));

				//do the debug handling
				request.setAttribute("errstack", (ce.getRootException()==null)?ce.getStackTrace():ce.getRootException().getStackTrace());

				String mfCode = ExceptionUtil.addErrorAttributes(result, ce);
				// When an MF code exists, the request id is added to the result and the code is
				// put in a header that the finally block forwards.
				if(mfCode != null) {
					result.setParam(new Param("requestid",MiddlewareUtils.getRequestId(request), "string"));

					dresponse.getHeaders().put("X-Kony-MFCode", mfCode);
				}

				drequest.setAttribute("results", result);

				
				try {
					jsonString = ResultToJSON.convert(result, dresponse);
					responseStr = jsonString;
				} catch (Exception je) {
					LOGGER.error("Json String Syntax Error while Constructing JSON String from Result Object for service:"+serviceId, je);					
				}
			} else {
				updatePassThroughErrorResponse(response, dresponse, ce);
			}

		} catch(ControllerInitializationException ce) {//this is when processor initialization fails
			String jsonString = "";
			if(!requestData.getResponsePassThrough()) {
				Result result = null;
				if(drequest.getAttribute("ResultOnException") != null) {
					result = (Result)drequest.getAttribute("ResultOnException");
					drequest.setAttribute("ResultOnException", null);
				} else {
					result = new Result();
				}
				result.setParam(new Param("service", serviceId, "string"));
				ExceptionUtil.addErrorAttributes(result, ce);
				request.setAttribute("errstack", (ce.getRootException() == null) ? ce.getStackTrace() : ce.getRootException().getStackTrace());

				// Treated as false when the attribute is absent.
				boolean isCookieSupported = (request.getAttribute("isCookieSupported") != null) ? Boolean.valueOf(((Boolean) request.getAttribute("isCookieSupported")).booleanValue()) : false;
				Object cacheId = request.getAttribute("cacheid");
				if (isCookieSupported == false && cacheId != null) {
					result.setParam(new Param("cacheid", (String) cacheId, "string"));
				} 

				drequest.setAttribute("results", result);

				try {
					jsonString = ResultToJSON.convert(result, dresponse);
					responseStr = jsonString;

				} catch (Exception je) {
					LOGGER.error("Json String Syntax Error while Constructing JSON String from Result Object : ", je);					
				}
			} else {
				updatePassThroughErrorResponse(response, dresponse, ce);
			}

		} finally {
			// metrics, cookies and headers are written out even when an unexpected error escapes
			KonyCustomMetrics customMetrics = (KonyCustomMetrics)drequest.getAttribute("customMetrics");
			request.setAttribute("customMetrics", customMetrics);


			if(requestData.getResponsePassThrough()) {

				InputStream input = null;
				try {
					Map<String, String> headerMap = dresponse.getHeaders();
					if(headerMap != null && !headerMap.isEmpty()) {
						for(String key : headerMap.keySet()) {
							// Null keys or values and headers whose lowercase name is in the
							// exclude list are not copied.
							if(key != null && headerMap.get(key) != null && !MWConstants.RESPONSE_HEADERS_EXCLUDE_LIST.contains(key.toLowerCase())) {
								response.setHeader(key, headerMap.get(key));
							}
						}
					}
					Object chunkResultsObject = dresponse.getAttribute("chunkedresults_json");
					// The body is streamed only when the response holds an InputStream; otherwise
					// nothing is written here.
					if(chunkResultsObject != null && chunkResultsObject instanceof InputStream) {
						input = (InputStream)chunkResultsObject;
						IOUtils.copy(input, response.getOutputStream());
					}
				} catch(IllegalStateException stateEx) {
					LOGGER.error("Error while setting pass through response", stateEx);
				} catch(IOException ioEx) {
					LOGGER.error("Error while setting pass through response", ioEx);
				} finally {
					// closeQuietly accepts a null stream, so this is fine when no body was copied.
					IOUtils.closeQuietly(input);
				}
			} else {
				if(StringUtils.isNotBlank(responseStr)) {
					// The JSON body is handed to the servlet layer as a request attribute rather
					// than written to the response here.
					request.setAttribute("mw_response_context_data", responseStr);
				}
				// response is null when called through the overload that takes only additional
				// request params, so cookies and headers are skipped then.
				if (response != null) {
						List<Cookie> cookiesList = dresponse.getDeviceCookies();
						if(cookiesList != null) {
							for (Cookie apacheCookie : cookiesList) {
								String cookieName = apacheCookie.getName();
								// cacheid and JSESSIONID cookies from the backend are not
								// forwarded to the device.
								if (cookieName != null && !"cacheid".equals(cookieName) && !"JSESSIONID".equals(cookieName)) {
									
									javax.servlet.http.Cookie httpcookie = servletCookieFromApacheCookie(apacheCookie);
									response.addCookie(httpcookie);
								}
							}
						}


					MiddlewareUtils.addResponseHeaders(response, dresponse.getDeviceHeaders());
					
					/*
					 * Add X-Kony-Service-Opstatus and X-Kony-Service-Message headers to all the requests.
					*/				 
					Map<String, String> statusHeaderMap = new HashMap<String, String>();
					statusHeaderMap.put("X-Kony-Service-Opstatus", dresponse.getHeaders().get("X-Kony-Service-Opstatus"));
					statusHeaderMap.put("X-Kony-Service-Message", dresponse.getHeaders().get("X-Kony-Service-Message"));
					String requestId = MiddlewareUtils.getRequestId(request);				
					// Carriage returns and line feeds become spaces so the request id stays on one
					// header line; a null id becomes empty.
					requestId = (requestId == null) ? StringUtils.EMPTY : requestId.replace('\r', ' ').replace('\n', ' ');
					statusHeaderMap.put("X-Kony-RequestId", requestId);
					String mfCode = (String) dresponse.getHeaders().get("X-Kony-MFCode");
					// The MF code header is added only when one was recorded, which happens in the
					// ControllerException branch.
					if (StringUtils.isNotBlank(mfCode)) {
						statusHeaderMap.put("X-Kony-MFCode",mfCode);
					}
					MiddlewareUtils.addResponseHeaders(response, statusHeaderMap);
				}
			}
		}
		// Null for pass-through responses, for a failed JSON conversion, and when no chunked
		// result was produced.
		return responseStr;
	}

	/**
	 * Sets the exception's HTTP status unless it is -1, then writes the exception text only if no
	 * result body was produced yet.
	 */
	public static void updatePassThroughErrorResponse(HttpServletResponse response, DataControllerResponse dresponse, MiddlewareException me) {
		LOGGER.error("Error in passthru reponse phase ", me);

		if(me.getHttpStatusCode() != -1) {
			response.setStatus(me.getHttpStatusCode());
		}
		
		//This is done to check if the results have already been sent. If they haven't then we fill with error.
		if (dresponse.getAttribute("chunkedresults_json") == null) {
			
			String errorResponse = me.getMessage();

			//Fall back to toString() when the exception has no message
			if (errorResponse == null) {
				// Fall back to toString() when the exception has no message, so the body is never
				// null.
				errorResponse = me.toString();
			}
			
			PrintWriter pw = null;
			try {
				pw = response.getWriter();
				pw.write(errorResponse);
				pw.flush();
			} catch (IOException e) {
				LOGGER.error("Error while setting passthru error reponse ", e);
			} finally {
				// The writer is closed after the flush, which ends the response body.
				Closer.closeQuietly(pw);
			}
		}

	}

	/**
	 * Convenience overload with no additional request params.
	 */
	public static String processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws ControllerInitializationException {
		return processHttpRequest(request, response, null);
	}

	/**
	 * Convenience overload without a servlet response; the finally block then skips cookies and
	 * headers.
	 */
	public static String processHttpRequest(HttpServletRequest request, HashMap<String, String> additionalRequestParams) throws ControllerInitializationException {		
		return processHttpRequest(request, null, additionalRequestParams);
	}

	/**
	 * Validates the request, makes sure a session exists, selects and runs a sequence, and maps
	 * sequence exceptions to controller exceptions.
	 */
	public DataControllerResponse processDataRequest(DataControllerRequest request) throws ControllerInitializationException, ControllerException {
		if (!initialized_) {
			throw new ControllerException("5000", "Controller not initialized. please call init method on Controller");
		}
		String appID = request.getParameter("appID");
		String serviceID = request.getParameter("serviceID");
		String channel = request.getParameter("channel");
		// channel is always required; appID and serviceID are required except for the "sms",
		// "wap-ad" and "rc-ad" channels.
		if (channel == null) {
			LOGGER.fatal("Mandatory request params channel is missing or null");
			throw new ControllerException("5001", "Mandatory request params channel is missing or null");
		} else if (!channel.equals("sms") && !channel.equals("wap-ad") && !channel.equals("rc-ad")) {
			if (appID == null || serviceID == null) {
				LOGGER.fatal("Mandatory request params such as appid, serviceid  may be missing or nulls");
				throw new ControllerException("5002", "Mandatory request params such as appid, serviceid may be missing or nulls");
			}
		}
		Session session = request.getSession(false);
		LOGGER.debug("Using an already created session and purposely not creating one here.");
		
		boolean callService = true;

		// A new session is created only when none exists; an existing one is reused.
		if (session == null) {
			session = request.getSession(true);
			LOGGER.debug("Creating a new session in process data request.");
		}
		else if(isDebug)
		{
			if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
				if(MiddlewareValidationListener.getKeyList().contains("sessionid"))
					LOGGER.debug("Reusing the existing session. "+MiddlewareUtils.maskString(session.getId()));
				else
					LOGGER.debug("Reusing the existing session. "+session.getId());
			}
			String key="";
			StringBuffer buf=new StringBuffer(128);
			Enumeration<?> en=null;
			try {
				en=session.getAttributeNames();
			} catch (MethodInvocationException e) {
				LOGGER.error("exception", e);
			} catch (Exception ex) {
				LOGGER.error("Error Caught.", ex);
			}
			buf.append("Following are parameters of the session of controller request");
			while (en != null && en.hasMoreElements()) {
				key = (String) en.nextElement();
				if(MiddlewareValidationListener.getKeyList().contains(key)) {//keys in the validation list get their string values masked
					if(session.getAttribute(key) instanceof String)
						buf.append(" " + key).append(" = ").append(MiddlewareUtils.maskString((String)session.getAttribute(key)));
					else
						buf.append(" " + key).append(" = ").append(session.getAttribute(key));
				}
				else
					buf.append(" " + key).append(" = ").append(session.getAttribute(key));
			}
			
			LOGGER.debug(buf.toString());
			buf.delete(0, buf.length());
		}
		// callService is always true at this point.
		request.setAttribute("callService", callService);
		String sequenceName = getSequence(appID, channel);
		LOGGER.debug("Sequence choosen is " + sequenceName);
		// Builds and caches the sequence on first use; an unknown name throws code 5101.
		Sequence seq = getSequence(sequenceName);
		DataControllerResponse response;
		try {
			response = seq.execute(request);
		} catch (SequenceException se) {
			MiddlewareUtils.maskTrace(se.getMessage(), se);
			// Keeps the error code, HTTP status, message and root exception of the sequence
			// failure.
			throw new ControllerException(se.getErrorCode(), se.getHttpStatusCode(), se.getMessage(), se.getRootException());
		} catch (SequenceInitializationException se) {
			MiddlewareUtils.maskTrace(se.getMessage(), se);
			// Initialization failures keep only the code and message.
			throw new ControllerInitializationException(se.getErrorCode(), se.getMessage());
		}
		LOGGER.debug("Following are parameters of controller response");
		
		// If the sequence left the chunked result on the request rather than the response, it is
		// copied over so callers read it from the response.
		if(response.getAttribute("chunkedresults_json") == null) {
			response.setAttribute("chunkedresults_json", request.getAttribute("chunkedresults_json"));
		}
		return response;
	}

	// -- Methods related to managing Processor objects
	public synchronized Processor getProcessor(String name) throws ControllerInitializationException {
		Processor pr = processors_.get(name);
		if (pr != null) {
			return pr; // this should've been loaded and initialized
		}
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc = processorConfig_.get(name);
		if (pc == null) {
			LOGGER.fatal("Error Code : MW5004  - Processor definition doesnt exist : " + name);
			throw new ControllerInitializationException("5004", "Processor definition doesnt exist.");
		}
		try {
			pr = (Processor) MiddlewareClassloaderFactory.getClassLoader().getInstance(pc.getClass1());
		} catch (Exception ex) {
			LOGGER.fatal("Error Code : MW5005 - Problem in loading/creating the Processor class " + name, ex);
			throw new ControllerInitializationException("5005", "problem in loading/creating the Processor class.");
		}
		if (pr == null) {
			LOGGER.fatal("Error Code : MW5005 - Problem in loading/creating the Processor class " + name);
			throw new ControllerInitializationException("5005", "problem in loading/creating the Processor class.");
		}
		LOGGER.debug(name + " Processor is loaded ");

		// load the xml configuration
		Configuration cfg = getConfiguration(pc);
		try {
			// cfg is null when the definition has no config element.
			pr.initConfig(name, cfg);
		} catch (ProcessorInitializationException pie) {
			MiddlewareUtils.maskTrace(" Problem in initializing the Processor " + name, pie);
			throw new ControllerInitializationException(pie.getErrorCode(), pie.getMessage());
		}
		LOGGER.debug(name + " Processor is initialized ");

		// Cached only after initConfig succeeds, so a failing processor is retried on the next
		// call.
		processors_.put(name, pr);
		dprocessors_ = processors_;
		return pr;
	}

	/**
	 * Unlike getProcessor, a missing definition here raises ControllerException with code 5004.
	 */
	public synchronized DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration getProcessorConfiguration(String name) throws ControllerException {
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc = processorConfig_.get(name);
		if (pc == null) {
			LOGGER.fatal("Processor doesnt exist : " + name);
			throw new ControllerException("5004", "Processor doesnt exist");
		}
		return pc;
	}

	/**
	 * Builds a Configuration from the attrs of the config element; attributes with the same name
	 * keep the last one. Returns null when there is no config element.
	 */
	private Configuration getConfiguration(DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc) {
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config cfg = pc.getConfig();
		if (cfg != null) {
			DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config.Attr[] attr = cfg.getAttrArray();
			HashMap<String, Attribute> attrs = new HashMap<String, Attribute>();
			for (int i = 0; attr != null && i < attr.length; i++) {
				attrs.put(attr[i].getName(), new Attribute(attr[i].getName(), attr[i].getType(), attr[i].getValue()));
			}
			return new ConfigurationImpl(attrs);
		}
		return null;
	}

	// -- methods related to manage Sequence objects
	public synchronized Sequence getSequence(String name) throws ControllerException
	{
		Sequence seq = (Sequence) sequences_.get(name);
		if (seq != null) {
			return seq; // this should've been loaded and initialized
		}

		DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sc = sequenceConfig_.get(name);
		if (sc == null) {
			LOGGER.fatal("Error Code: MW5101 Sequence definition doesnt exist: " + name);
			throw new ControllerException("5101", "Sequence definition doesnt exist.");
		}
		try {
			seq = (Sequence) MiddlewareClassloaderFactory.getClassLoader().getInstance(sc.getClass1());
		} catch (Exception ex) {
			LOGGER.fatal("Error Code: MW5102 Problem in loading/creating the Sequence class -" + name, ex);
			throw new ControllerException("5102", "problem in loading/creating the Sequence class.");
		}
		if (seq == null) {
			LOGGER.fatal("Error Code: MW5102 Problem in loading/creating the Sequence class -" + name);
			throw new ControllerException("5102", "problem in loading/creating the Sequence class.");
		}
		LOGGER.debug(name + " Sequence is loaded ");

		// initialize this 
		try {
			// Passing this controller lets the sequence look up its processors through it.
			seq.initConfig(sc, this);
		} catch (SequenceInitializationException sie) {
			MiddlewareUtils.maskTrace(" Problem in initializing the Sequence " + name, sie);
			throw new ControllerException(sie.getErrorCode(), sie.getMessage());
		}
		LOGGER.debug(name + " Sequence is initialized ");

		// Cached only after initialization succeeds, so a failing sequence is retried on the next
		// request.
		sequences_.put(name, seq);
		return seq;
	}

	/**
	 * Returns the live map, not a copy; changes made by callers affect lookups.
	 */
	public HashMap<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration> getProcessorConfig() {
		return processorConfig_;
	}

	public HashMap<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration> getSequenceConfig() {
		return sequenceConfig_;
	}

	public HashMap<String, String> getAppConfig() {
		return appConfig_;
	}
	
	public HashMap<String,String> getChannelConfig(){
		return channelConfig_;
		}
 	
	/**
	 * Copies name, value, domain, path, secure flag, comment, version and expiry into a servlet
	 * cookie; null input gives null, and null fields are left at servlet defaults.
	 */
	public static javax.servlet.http.Cookie servletCookieFromApacheCookie(org.apache.http.cookie.Cookie apacheCookie) {
		if(apacheCookie == null) {
			return null;
		}
		
		String name = apacheCookie.getName();
		String value = apacheCookie.getValue();

		javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(name, value);
		value = apacheCookie.getDomain();
		if (value != null) {
			cookie.setDomain(value);
		}
		value = apacheCookie.getPath();
		if (value != null) {
			cookie.setPath(value);
		}
		cookie.setSecure(apacheCookie.isSecure());
		value = apacheCookie.getComment();
		if (value != null) {
			cookie.setComment(value);
		}
		cookie.setVersion(apacheCookie.getVersion());

		Date expiryDate = apacheCookie.getExpiryDate();
		if(expiryDate != null) {
			// Divides by 1000 because the servlet cookie max age is in seconds. For example, an
			// expiry 90,500 ms ahead gives 90. An expiry already in the past gives 0, which tells
			// the client to delete the cookie.
			long maxAge = (expiryDate.getTime() - System.currentTimeMillis())/1000; //cookie.setMaxAge() expects the value in seconds
			cookie.setMaxAge((int)Math.max(0, maxAge));
		}
		return cookie;
	}

}
