/*
 * Loads the controller's XML configuration into lookup maps. It serves each data request by
 * choosing a sequence from the app ID and channel, building and caching that sequence and its
 * processors by reflection, and running it. The static entry point prepares a servlet request. It
 * initialises the singleton controller on first use, looks up the service in the registry to
 * decide the pass-through modes, and calls processDataRequest. It then turns the outcome or any
 * controller exception into a JSON string and copies cookies and status headers onto the servlet
 * response.
 */
package com.solvavo.middleware.controller.impl;

import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.URLValidator;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.AppConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.AppConfiguration.Application;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ChannelConfiguration.Channel;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config.Attr;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration;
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
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.exceptions.SequenceException;
import com.solvavo.middleware.exceptions.SequenceInitializationException;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.processor.impl.ConfigurationImpl;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.sequence.Sequence;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Holds the parsed configuration in maps keyed by trimmed names. Sequences and processors are
 * built on first request and cached per instance until reloadConfig clears them.
 */
public class DataControllerImpl implements DataController {
	private static final Logger log = Logger
			.getLogger(DataControllerImpl.class);
	/**
	 * Read once at class load, so a log level changed later does not switch the debug blocks
	 * guarded by this flag on or off.
	 */
	private static final  boolean isDebug=log.isDebugEnabled();
	
	/**
	 * Set only by init after the first successful load; reloadConfig leaves it as it is.
	 */
	private boolean initialized_ = false;
	
	private static final String HTTP_STATUS_CODE = "httpStatusCode";
	
	private String configFileName_ = null;

	/**
	 * Processor name to its ProcessorConfiguration element, filled by load and read by
	 * getProcessor and getProcessorConfiguration.
	 */
	private HashMap processorConfig_ = new HashMap();

	private HashMap sequenceConfig_ = new HashMap();

	/**
	 * Key is "appid:channel" built from trimmed values, for example "app1:web"; the value is a
	 * trimmed sequence name.
	 */
	private HashMap appConfig_ = new HashMap();

	/**
	 * Channel name to sequence name, used by getSequence(String, String) only when no app-specific
	 * entry matches.
	 */
	private HashMap channelConfig_ = new HashMap();

	/**
	 * Cache of initialised Sequence objects by name, filled lazily by getSequence(String).
	 */
	private HashMap sequences_ = new HashMap();

	private HashMap processors_ = new HashMap();
	
	/**
	 * After each new processor is cached, this static field is pointed at the same map held by the
	 * instance that built it.
	 */
	private static HashMap dprocessors_ = new HashMap();

	private static DataController dataController_ = null;

	@Override
	public void init(String configFileName) throws ControllerInitializationException {
		if (initialized_)
			return;
		this.configFileName_ = configFileName;
		load();
		initialized_ = true;
	}
	
	@Override
	public boolean isInitialized() {
		return initialized_;
	}

	/**
	 * Parses the file named by configFileName_ and adds entries to the four config maps without
	 * clearing them, so reloadConfig clears them first. Any IOException or XmlException becomes a
	 * ControllerInitializationException with code 5000, and the original exception is only passed
	 * to maskTrace.
	 */
	private synchronized void load() throws ControllerInitializationException {
	    MiddlewareUtils.logInfo(log, "configuration loading started");
		try {
			// Maps the empty (no) namespace to the schema namespace while loading, so a config
			// file written without a namespace declaration still binds to the generated XMLBeans
			// types.
			Map nsSubst = new HashMap();
			nsSubst.put("", "config.middleware.solvavo.com");
			XmlOptions parseOptions = new XmlOptions();
			parseOptions.setLoadSubstituteNamespaces(nsSubst);
			DataControllerConfigDocument dccd = DataControllerConfigDocument.Factory
					.parse(new File(this.configFileName_), parseOptions);
			DataControllerConfig dcd = dccd.getDataControllerConfig();
			ProcessorConfiguration[] pc = dcd.getProcessorConfigurationArray();
	        for(int i=0;i<pc.length;i++)
	        {
	            String name=pc[i].getName();
	            if(isDebug)
	            	MiddlewareUtils.logDebug(log, "Adding Processor : "+ name);
	            // Names are trimmed before use as keys; if two processors share a name, the later
	            // element replaces the earlier.
	            processorConfig_.put(name.trim(), pc[i]);
	        }
	        if(isDebug)
	        	MiddlewareUtils.logDebug(log, "Processor configurations loaded");
			SequenceConfiguration[] sc=dcd.getSequenceConfigurationArray();
	        for(int i=0;i<sc.length;i++)
	        {
	            String name=sc[i].getName();
                if(isDebug)
                	MiddlewareUtils.logDebug(log, "Adding Sequence : "+ name);
	            sequenceConfig_.put(name.trim(),sc[i]);
	        }
	        if(isDebug)
	        	MiddlewareUtils.logDebug(log, "Sequence configurations loaded");
			AppConfiguration ac = dcd.getAppConfiguration();
			if(ac != null) {
				Application[] ap = ac.getApplicationArray();
				if(ap != null) {
					for (int i = 0; i < ap.length; i++) {
						String id = ap[i].getAppid();
						String channel = ap[i].getChannelName();
						// An application entry missing its app ID, its channel or its sequence is
						// skipped without a log message, and lookups for it fall back to the
						// channel map.
						if(id != null && channel != null && ap[i].getSequence() != null)
							appConfig_.put(id.trim() + ":" + channel.trim(), ap[i].getSequence().trim());
					}
				}
				if(isDebug)
					MiddlewareUtils.logDebug(log, "Application configurations loaded");
			}
			
			ChannelConfiguration cc = dcd.getChannelConfiguration();
			if(cc != null) {
				Channel[] ch = cc.getChannelArray();
				if(ch != null) {
					for (int i = 0; i < ch.length; i++) {
						String channelName = ch[i].getName();
                        if(isDebug)
                        	MiddlewareUtils.logDebug(log, "Adding Channel : "+ channelName);
						// A channel without a name or sequence name is skipped, so requests on
						// that channel fall through to the "default" sequence.
						if(channelName != null && ch[i].getSequenceName() != null)
							channelConfig_.put(channelName.trim(), ch[i].getSequenceName().trim());
                        else if(isDebug)
                        	MiddlewareUtils.logDebug(log, "Either Channel is not defined or sequenceName attribute is missing for : "+channelName);
					}
				}
				if(isDebug)
					MiddlewareUtils.logDebug(log, "Application configurations loaded");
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
		if(isDebug)
			MiddlewareUtils.logDebug(log, "configurations loading ended");
	}
	
	
	
	
	@Override
	public synchronized void reloadConfig() throws ControllerInitializationException {
		processorConfig_.clear();
		sequenceConfig_.clear();
		appConfig_.clear();
		channelConfig_.clear();
		sequences_.clear();
		processors_.clear();
		load();
		if(isDebug)
			MiddlewareUtils.logDebug(log, " Configuration is reloaded ");
	}




	/**
	 * Resolves in three steps: an app-and-channel entry, then a channel entry, then the literal
	 * "default". For example, appid "app1" and channel "web" tries "app1:web", then "web". The
	 * arguments are not trimmed here, and a null appid yields the key "null:web".
	 */
	public String getSequence(String appid, String channelName) {
		String key = appid + ":" + channelName;
		String seqName = (String)appConfig_.get(key);
		if(seqName == null)  {
			seqName = (String)channelConfig_.get(channelName);
			if(seqName == null) {
				seqName = "default";
                if(isDebug)
                	MiddlewareUtils.logDebug(log, "Sequence is not configured for app - "+appid+", channel -"+channelName+ " default sequence is choosen");
			}
		}
		return seqName;
		
	}
	
	/**
	 * Works on the singleton controller, not on a given instance. Returns the JSON string for the
	 * client, or null when the response body was streamed directly in output pass-through mode or
	 * the error JSON could not be built.
	 */
	public static String processHttpRequest(HttpServletRequest request, HttpServletResponse response,HashMap<String, String> additionalRequestParams) throws ControllerInitializationException {
		DataController dc=DataController.InstanceManager.getInstance();
		String fileName=null;
		// Taken from the servlet request before the controller request exists, then copied onto it
		// so the controller layer sees the same cache ID.
		Object cacheObj = request.getAttribute("cacheid");
		
		if(isDebug && EnvironmentFactory.getEnvironment().isMemCacheEnabled() ){
			// The cache ID is masked in the log only when "cacheid" is in the listener's key list.
			if((MiddlewareValidationListener.getKeyList().contains("cacheid"))){

				MiddlewareUtils.logDebug(log, "\n IN MWServlet - CacheID provided by memcache: " + MiddlewareUtils.maskString((String)cacheObj));
			}else{
				MiddlewareUtils.logDebug(log, "\n IN MWServlet - CacheID provided by memcache: " + (String)cacheObj + "\n");
			}
		}
		// Lazy first-use initialisation. The file name comes from the "controller.deffile"
		// property, resolved under the middleware home's bootconfig folder. A failure is rethrown
		// with an empty error code, and the original code appears only in the debug log.
		if(!dc.isInitialized()) {
			try {
            	fileName=ConfigUtility.getProperty("controller.deffile");

                 fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/"+fileName;
                  
                 dc.init(fileName);
			} catch(ControllerInitializationException cie) {
				if(isDebug)
					MiddlewareUtils.logDebug(log, "\n IN MWServlet - Controller Initialization Exception. Error code: " + cie.getErrorCode() +"\n");
				throw new ControllerInitializationException("", "DataController Can not be Initialized");
			}
		}

		String uri = request.getRequestURI();
		Service service = null;
		boolean isPassThru = false;
		// The app and service IDs are parsed from the URI relative to the context path; the
		// service ID falls back to the "serviceID" parameter when the URI has none.
		URLValidator urlValidator = new URLValidator(uri, request.getContextPath());
		String appId = urlValidator.getAppId();
		String serviceId = urlValidator.getServiceId();
		DataControllerRequest drequest=DataControllerRequestFactory.newInstance(request,additionalRequestParams);
		drequest.setAttribute("cacheid", cacheObj);
		
		if (serviceId == null) {
			serviceId = request.getParameter("serviceID");
		}
		// The registry is only consulted when both IDs are non-blank, so otherwise service stays
		// null and every pass-through branch below is skipped.
		if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
			/*
			 * Below check is to check whether app and service exists or not in the registry
			 */
			service = MiddlewareUtils.isServiceExists(appId, serviceId, new Result());
		}
		// Input pass-through needs the wrapper type because only it exposes the buffered raw body,
		// which is handed on as "passThruHttpEntity". Without the wrapper, isPassThru stays false
		// and errors are rendered as JSON.
		if (service != null && (MiddlewareUtils.isRequestPassThrough(service))) {
			if (request instanceof KHttpServletRequestWrapper) {
				isPassThru = true;
				drequest.setAttribute("passThruHttpEntity", ((KHttpServletRequestWrapper) request).getStreamData());
			}
		}
		
		DataControllerResponse dresponse= new DataControllerResponseImpl();
		String responseStr = null;
		try{
			dresponse=dc.processDataRequest(drequest);
			if (service != null) {
				List<Header> hParams = service.getServiceInput().getHeaders();
				// Backend headers are copied only when the service defines at least one input
				// header and header pass-through is on; entries with a null key or value are
				// skipped.
				if (!hParams.isEmpty()) {
					Header header = hParams.get(0);
					if (response != null && MiddlewareUtils.isHeadersPassThrough(service)) {
						Map<String, String> headerMap = dresponse.getHeaders();
						if (headerMap != null && !headerMap.isEmpty()) {
							for (String key : headerMap.keySet()) {
								if (key != null && headerMap.get(key) != null)
									response.setHeader(key, headerMap.get(key));
							}
						}
					}
				}
			}
			// In output pass-through the "chunkedresults_json" attribute holds a
			// BufferedHttpEntity that is streamed straight to the servlet response, and
			// responseStr stays null. Otherwise the same attribute is read as the JSON string.
			if (service != null && MiddlewareUtils.isResponsePassThrough(service)) {
				BufferedHttpEntity httpEntity = (BufferedHttpEntity) dresponse.getAttribute("chunkedresults_json");
				InputStream input=null;
				try {
					input = httpEntity.getContent();
					if (response != null)
						IOUtils.copy(input, response.getOutputStream());
				} catch (IllegalStateException e) {
					log.error(e, e);
				} catch (IOException e) {
					log.error(e, e);
				}finally{
					IOUtils.closeQuietly(input);
				}
			} else
				responseStr = (String) dresponse.getAttribute("chunkedresults_json");			
		}catch(ControllerException ce) {
		    // In pass-through mode the error is only logged and no JSON body is produced.
		    if (!isPassThru) {
                Result result = null;
                // A partial Result left by the sequence under "ResultOnException" is reused so its
                // params survive, and the attribute is cleared so it is not picked up again.
                if (drequest.getAttribute("ResultOnException") != null) {
                    result = (Result)drequest.getAttribute("ResultOnException");
                    drequest.setAttribute("ResultOnException", null);
                } else
                    result = new Result();
                // Error JSON carries opstatus (the error code), httpStatusCode, the service ID
                // and, when descriptive errors are enabled, errmsg. The stack of the root
                // exception, or this exception's own stack when there is none, goes into the
                // "errstack" request attribute.
                result.setParam(new Param("opstatus", ce.getErrorCode(), "int"));
                result.setParam(new Param(HTTP_STATUS_CODE, String.valueOf(ce.getHttpStatusCode()), "int"));
                result.setParam(new Param("service", serviceId, "string"));
                if(MiddlewareValidationListener.isLogDescError())
                	result.setParam(new Param("errmsg", ce.getMessage(),"string"));
                request.setAttribute("errstack", ce.getRootException() == null? ce.getStackTrace(): ce.getRootException().getStackTrace());
                
                Exception rootException = ce.getRootException();
                // Gateway failures add the MF code, its message and the request ID to the Result,
                // and put the MF code into the response headers so the finally block can emit it.
                if(rootException != null && rootException instanceof GatewayException){
                	 String mfCode  = ((GatewayException) rootException).getMfCode();
                	 result.setParam(new Param("mfcode", mfCode, "string"));
                	 result.setParam(new Param("mferrmsg", ((GatewayException) rootException).getMessage(), "string"));
                	 result.setParam(new Param("requestid", MiddlewareUtils.getRequestId(request), "string"));
                	 dresponse.getHeaders().put("X-Kony-MFCode", mfCode);
                }
                drequest.setAttribute("results", result);
                try{
                    responseStr = ResultToJSON.convert(result, dresponse);
                }catch(Exception je){
                    MiddlewareUtils.logError(log," Json String Syntax Error while Constructing JSON String from Result Object for service:" + serviceId, je);
                }
		    } else
		        MiddlewareUtils.logError(log, " Error in output passthru phase:" + serviceId , ce);
		} catch(ControllerInitializationException ce) {
		    if (!isPassThru) {
		        Result result = null;
		        
		        if (drequest.getAttribute("ResultOnException") != null) {
                    result = (Result)drequest.getAttribute("ResultOnException");
                    drequest.setAttribute("ResultOnException", null);
                } else
                    result = new Result();
	            result.setParam(new Param("opstatus", ce.getErrorCode(), "int"));
	            result.setParam(new Param("service", serviceId, "string"));
	            if(MiddlewareValidationListener.isLogDescError())
	            	result.setParam(new Param("errmsg", ce.getMessage(),"string"));
	            request.setAttribute("errstack", ce.getRootException() == null? ce.getStackTrace(): ce.getRootException().getStackTrace());
	            // Defaults to false when the attribute is absent, so the cache ID is then returned
	            // in the JSON body instead of relying on a cookie.
	            boolean isCookieSupported = request.getAttribute("isCookieSupported") != null? Boolean.valueOf(((Boolean)request.getAttribute("isCookieSupported")).booleanValue()).booleanValue(): false;
	            cacheObj = request.getAttribute("cacheid");
	            if(!isCookieSupported && cacheObj != null)  { 
	            	result.setParam(new Param("cacheid", (String)cacheObj, "string"));
	            }
	            drequest.setAttribute("results", result);
	            try{
	            	responseStr = ResultToJSON.convert(result, dresponse);
	            }catch(Exception je){
	            	MiddlewareUtils.logError(log, " Json String Syntax Error while Constructing JSON String from Result Object : ", je);
	            }
		    } else
		        MiddlewareUtils.logError(log, " Error in passthru reponse phase ", ce);
	    } 
		finally {
			KonyCustomMetrics customMetrics =(KonyCustomMetrics)drequest.getAttribute("customMetrics");
			request.setAttribute("customMetrics", customMetrics);
			if(StringUtils.isNotBlank(responseStr))
				request.setAttribute("mw_response_context_data", responseStr);
			if(response != null) {
				List<Cookie> cookiesList = dresponse.getDeviceCookies();
				if(cookiesList != null) {
					for(Cookie apacheCookie:cookiesList) {
						String cookieName = apacheCookie.getName();
						// The cookies named cacheid and JSESSIONID are never forwarded from the
						// backend, and neither is a cookie without a name.
						if(cookieName != null && !"cacheid".equals(cookieName) && !"JSESSIONID".equals(cookieName)) {
							javax.servlet.http.Cookie httpcookie = servletCookieFromApacheCookie(apacheCookie);
							response.addCookie(httpcookie);
						}
					}
				}
				MiddlewareUtils.addResponseHeaders(response, dresponse.getDeviceHeaders());
				Map<String, String> statusHeaderMap = new HashMap<String, String>();
				// The opstatus and message headers are always added, possibly with null values
				// taken from the response headers; the MF code header is added only when it is
				// non-blank.
				statusHeaderMap.put("X-Kony-Service-Opstatus", dresponse.getHeaders().get("X-Kony-Service-Opstatus"));
				statusHeaderMap.put("X-Kony-Service-Message", dresponse.getHeaders().get("X-Kony-Service-Message"));
				statusHeaderMap.put("X-Kony-RequestId", MiddlewareUtils.getRequestId(request));
				String mfCode = (String) dresponse.getHeaders().get("X-Kony-MFCode");
				if (StringUtils.isNotBlank(mfCode)) {
					statusHeaderMap.put("X-Kony-MFCode", mfCode);
				}
				MiddlewareUtils.addResponseHeaders(response, statusHeaderMap);
				// For input or output pass-through services, the Content-Type from the backend
				// response replaces the servlet's own.
				if (service != null && (service.getServiceInput().isPassthrough() || service.getServiceOutput().isPassthrough())) {
					response.setHeader("Content-Type", (String) dresponse.getHeaders().get("Content-Type"));
				}
			}
		}
		return responseStr;
	}

	/**
	 * Convenience overload without extra request parameters.
	 */
	public static String processHttpRequest(HttpServletRequest request,HttpServletResponse response) throws ControllerInitializationException {
		return processHttpRequest(request, response,null);
	}
	
	/**
	 * Convenience overload with no servlet response, so cookie, header and pass-through streaming
	 * steps are skipped.
	 */
	public static String processHttpRequest(HttpServletRequest request,HashMap<String, String> additionalRequestParams) throws ControllerInitializationException {
		return processHttpRequest(request, null,additionalRequestParams);
	}
	
	@Override
	public DataControllerResponse processDataRequest(DataControllerRequest request) throws ControllerInitializationException, ControllerException {
		if (!initialized_)
			throw new ControllerException("5000", "Controller not initialized. please call init method on Controller");
		String appID=(String)request.getParameter("appID");
        String serviceID=(String)request.getParameter("serviceID");
       
        String channel=request.getParameter("channel");
        if(channel==null)
        {
            log.fatal("Mandatory request params channel is missing or null");
            throw new ControllerException("5001","Mandatory request params channel is missing or null");
        }
        // Only the sms, wap-ad and rc-ad channels may omit the app ID and service ID; every other
        // channel needs both.
        if(  (!channel.equals("sms")) &&  (!channel.equals("wap-ad")) && (!channel.equals("rc-ad")))
        {
            if( appID==null || serviceID==null )
            {
                log.fatal("Mandatory request params such as appid, serviceid  may be missing or nulls");
                throw new ControllerException("5002","Mandatory request params such as appid, serviceid may be missing or nulls");
            }
        }
		// Reuses an existing session and creates one only when none exists, so a session is always
		// present before the sequence runs.
		Session session = request.getSession(false);
        if(isDebug)
        	MiddlewareUtils.logDebug(log, "Using an already created session and purposely not creating one here.");
        boolean callService = true;        
        if(session == null) {
        	session = request.getSession(true);
        	if(isDebug)
        		MiddlewareUtils.logDebug(log, "Creating a new session in process data request.");
        } else {
        	if(isDebug){
        		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()){
        			if((MiddlewareValidationListener.getKeyList().contains("sessionid"))){
        				MiddlewareUtils.logDebug(log, "Reusing the existing session. "+  MiddlewareUtils.maskString(session.getId()));
        			}else{
        				MiddlewareUtils.logDebug(log, "Reusing the existing session. " + session.getId());
        			}
        		}
        		// Debug-only dump of session attributes. Values whose keys are in the listener's
        		// key list are masked when they are strings, and a failure to list the names just
        		// leaves the dump empty.
        		Enumeration en = null;
	        	try {
	        		en = session.getAttributeNames();
	        	} catch(MethodInvocationException e) {
	        		MiddlewareUtils.logError(log, e, "Exception");
	        	}catch(Exception ex){
	        		log.error("Error Caught.");
	        	}
	        	StringBuffer buf = new StringBuffer(128);
	        	
	        	buf.append("Following are parameters of the session of controller request");
	        	while(en != null && en.hasMoreElements()) {
	        		String key = (String)en.nextElement();
	        		if(MiddlewareValidationListener.getKeyList().contains(key)){
	        			if(session.getAttribute(key) instanceof String){
	        				buf.append(" " + key).append(" = ").append(MiddlewareUtils.maskString((String)session.getAttribute(key)));
	        			}else{
	        				buf.append(" " + key).append(" = ").append(session.getAttribute(key));
	        			}
	        		}else{
	        		buf.append(" " + key).append(" = ").append(session.getAttribute(key));
	        		}
	        	}
        		MiddlewareUtils.logDebug(log, buf.toString());
                buf.delete(0, buf.length());
        	}
        }     
        
        // Always true at this point; it is stored so that later steps can read the flag from the
        // request.
        request.setAttribute("callService", Boolean.valueOf(callService));
        String sequenceName=getSequence(appID, channel);
        if(isDebug)
        	MiddlewareUtils.logDebug(log, "Sequence choosen is "+sequenceName);

		Sequence seq = null;
        try{
			// Throws 5101 or 5102 when the sequence name resolved above has no definition or
			// cannot be built, which includes a missing "default" sequence.
			seq=getSequence(sequenceName);
		}catch(ControllerException ce){
			throw ce;
		}
		
		DataControllerResponse response = null;
		try{
			response=seq.execute(request);
		}catch(SequenceException se){
			MiddlewareUtils.maskTrace(se.getMessage(), se);
			throw new ControllerException(se.getErrorCode(), se.getHttpStatusCode(), se.getMessage(), se.getRootException());
		}catch(SequenceInitializationException se){
			MiddlewareUtils.maskTrace(se.getMessage(), se);
			throw new ControllerInitializationException(se.getErrorCode(), se.getMessage());
		}
		if(isDebug)
			MiddlewareUtils.logDebug(log, "Following are parameters of controller response");
		// When the sequence left its output only on the request, it is copied to the response,
		// where processHttpRequest reads it.
		if (response.getAttribute("chunkedresults_json") == null) {
			response.setAttribute("chunkedresults_json", request.getAttribute("chunkedresults_json"));
		}
		return response;
	}
	@Override
	public synchronized Processor getProcessor(String name) throws ControllerInitializationException  {
		Processor pr=(Processor)processors_.get(name);
        if(pr!=null)
            return pr;
        ProcessorConfiguration pc=(ProcessorConfiguration)processorConfig_.get(name);
        if(pc==null)
        {
            log.fatal("Error Code : MW5004  - Processor definition doesnt exist : " + name);
            throw new ControllerInitializationException("5004","Processor definition doesnt exist.");
        }
		try
        {
            pr=(Processor)Class.forName(pc.getClass1()).newInstance();
        }
        catch(ClassNotFoundException ex)
        {
            MiddlewareUtils.maskTrace("Error Code : MW5005 - Problem in loading the Processor class "+ name, ex);
            throw new ControllerInitializationException("5005","problem in loading/creating the Processor class.", ex);
        }
        catch(InstantiationException ex)
        {
            MiddlewareUtils.maskTrace("Error Code : MW5006 - Problem in Instantiating the Processor class "+ name, ex);
            throw new ControllerInitializationException("5006","problem in loading/creating the Processor class.", ex);
        }
        catch(Exception ex)
        {
            MiddlewareUtils.maskTrace("Error Code : MW5005 - Problem in loading/creating the Processor class "+ name, ex);
            throw new ControllerInitializationException("5005","problem in loading/creating the Processor class.");
        }
        if(isDebug)
        	MiddlewareUtils.logDebug(log, name +" Processor is loaded ");
        Configuration cfg=getConfiguration(pc); 
		try {
			pr.initConfig(name, cfg);
		} catch (ProcessorInitializationException pie) {
			MiddlewareUtils.maskTrace(" Problem in initializing the Processor " + name, pie);
			throw new ControllerInitializationException(pie.getErrorCode(), pie
					.getMessage());
		}
        if(isDebug)
        	MiddlewareUtils.logDebug(log, name +" Processor is initialized ");
		// Caching happens only after initConfig succeeds, so a failed processor is built again on
		// the next call.
		processors_.put(name, pr);
        dprocessors_=processors_;
        return pr;
	}

	@Override
	public ProcessorConfiguration getProcessorConfiguration(String name) throws ControllerException {
		ProcessorConfiguration pc=(ProcessorConfiguration)processorConfig_.get(name);
        if(pc==null)
        {
            log.fatal("Processor doesnt exist : " + name);
            throw new ControllerException("5004","Processor doesnt exist");
        }
		return pc;
	}
	/**
	 * Returns null when the processor element has no config child, so initConfig can receive null.
	 * Attributes are keyed by name, and a repeated name keeps the last value.
	 */
	private Configuration getConfiguration(ProcessorConfiguration pc) {
        Config cfg=pc.getConfig();
        if(cfg!=null)
        {
            Attr[] attr=cfg.getAttrArray();
            HashMap attrs=new HashMap();
            for(int i=0;attr!=null && i<attr.length;i++)
            {
                attrs.put(attr[i].getName(),new Attribute(attr[i].getName(),attr[i].getType(),attr[i].getValue()));
            }
            return (new ConfigurationImpl(attrs));
        }
        return null;

	}
	@Override
	public synchronized Sequence getSequence(String name) throws ControllerException {
		Sequence seq = (Sequence) sequences_.get(name);
		if (seq != null)
			return seq;
		SequenceConfiguration sc = (SequenceConfiguration) sequenceConfig_.get(name);
		if (sc == null) {
			log.fatal("Error Code: MW5101 Sequence definition doesnt exist: " + name);
			throw new ControllerException("5101", "Sequence definition doesnt exist.");
		}
		try {
			seq = (Sequence) Class.forName(sc.getClass1()).newInstance();
		} catch (Exception ex) {
			log.fatal("Error Code: MW5102 Problem in loading/creating the Sequence class -"+ name, ex);
			throw new ControllerException("5102","problem in loading/creating the Sequence class.");
		}
		if(isDebug)
			MiddlewareUtils.logDebug(log, name + " Sequence is loaded ");
		try {
			seq.initConfig(sc,this);
		} catch (SequenceInitializationException sie) {
			MiddlewareUtils.maskTrace(" Problem in initializing the Sequence " + name, sie);
			throw new ControllerException(sie.getErrorCode(), sie.getMessage());
		}
		if(isDebug)
			MiddlewareUtils.logDebug(log, name + " Sequence is initialized ");
		sequences_.put(name, seq);
		return seq;
	}

	/**
	 * Each of these getters returns the live internal map, so changes made by callers show up in
	 * lookups and are lost on reload.
	 */
	public HashMap getProcessorConfig() {
		return processorConfig_;
	}

	public HashMap getSequenceConfig() {
		return sequenceConfig_;
	}

	public HashMap getAppConfig() {
		return appConfig_;
	}

	public HashMap getChannelConfig() {
		return channelConfig_;
	}

	/**
	 * Returns null for null input. Domain, path and comment are copied only when present. Max age
	 * is set only when there is an expiry date; without one, the servlet cookie keeps its default
	 * of -1, which makes it a browser-session cookie.
	 */
	public static javax.servlet.http.Cookie servletCookieFromApacheCookie(Cookie apacheCookie) {
		if(apacheCookie == null)
			return null;
		String name = apacheCookie.getName();
		String value = apacheCookie.getValue();
		javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(name, value);
		value = apacheCookie.getDomain();
		if(value != null)
			cookie.setDomain(value);
		value = apacheCookie.getPath();
		if(value != null)
			cookie.setPath(value);
		cookie.setSecure(apacheCookie.isSecure());
		value = apacheCookie.getComment();
		if(value != null)
			cookie.setComment(value);
		cookie.setVersion(apacheCookie.getVersion());
		Date expiryDate = apacheCookie.getExpiryDate();
		if(expiryDate != null) {
			// Remaining lifetime in whole seconds, truncated toward zero. Example: an expiry 90500
			// ms ahead gives 90; an expiry already past gives zero, which deletes the cookie.
			long maxAge = (expiryDate.getTime() - System.currentTimeMillis())/1000;
			cookie.setMaxAge((int)Math.max(0, maxAge));
		}
		return cookie;
	}
}
