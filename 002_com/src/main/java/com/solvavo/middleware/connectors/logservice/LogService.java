/*
 * Builds one metrics record per request and writes it out. logService (connector calls) and
 * logRichClientDetails (web filter) gather request parameters, attributes and headers into a
 * Properties set, serialize it with Properties.store and write the text at info level. In cloud
 * mode logRichClientDetails hands off to logDetailsForCloud instead, which builds a JSONObject of
 * durations, environment ids and client fields and pushes it to SQSLogService. All members are
 * static and share only the logger; they read values that earlier request handling stored on the
 * request or session.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for logging service
 *
 */
public class LogService {

	/**
	 * Metrics records go through this logger at info level, so they appear only when log4j allows
	 * info output for this class.
	 */
	private static final Logger logger = Logger.getLogger(LogService.class);

	/**
	 * When request is null, props stays empty and a record holding only the store header is still
	 * logged. When request is non-null, metricsClassType and timeTakenInMillis must be non-null,
	 * since Properties rejects null values with a NullPointerException.
	 */
	public static void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis){
		// Write a metrics entry
		Properties props = new Properties();
		if (request != null) {
			if (request.getParameter("appID") != null) {
				props.put("appID", request.getParameter("appID"));
			}
			if (request.getParameter("serviceID") != null) {
				props.put("serviceID", request.getParameter("serviceID"));
			}
			// On the sms channel, requestID is read from the wrapper's own attributes. On other
			// channels it is read from the underlying servlet request, and user-agent is recorded
			// only there.
			if ("sms".equals(request.getParameter("channel"))) {
				if (request.getAttribute("requestID") != null) {
					props.put("requestID", request.getAttribute("requestID"));
				}
				if (request.getAttribute("cacheid") != null) {
					props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
				}
			} else {
				// This cast expects the original request on non-sms channels to be an
				// HttpServletRequest or null.
				HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
				if (req != null && req.getAttribute("requestID") != null) {
					props.put("requestID", req.getAttribute("requestID"));
				}
				if (request.getAttribute("cacheid") != null) {
					props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
				}
				if (request.getHeader("user-agent") != null) {
					props.put("useragent", request.getHeader("user-agent"));
				}
			}
			// REMOTEADDRESS is added on every channel, as long as the original request is an HTTP
			// servlet request.
			if (request.getOriginalRequest() instanceof HttpServletRequest) {
				HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
				if (req != null && req.getRemoteAddr() != null) {
					props.put("REMOTEADDRESS", req.getRemoteAddr());
				}
			}

			Session session = request.getSession(false);
			if(session != null) {
				// The deviceID session attribute must be stored as an Integer, or this cast
				// throws.
				Integer deviceID = (Integer)session.getAttribute("deviceID");
				if(deviceID != null ) {
					props.put("deviceID", String.valueOf(deviceID));
				}
			}
			if (request.getParameter("channel") != null) {
				props.put("channel", request.getParameter("channel"));
			}
			// These fixed values tag the record as a connector execute call, so it can be told
			// apart from the WEBFILTER records written below.
			props.put("methodName", "execute");
			props.put("className", metricsClassType);
			props.put("typeDef", "CONNECTOR");
			props.put("timeTakenInMillis", timeTakenInMillis);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, "Interceptor generated Metrics");
			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		} catch (IOException e) {
			logger.error("Error ", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}
	}
	
	/**
	 * Outside cloud mode, request must be non-null. Unlike logService, requestID and deviceID are
	 * read straight from this request's attributes.
	 */
	public static void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis){
		Properties props = new Properties();
		if (MiddlewareValidationListener.isCloudSupport()){
			logDetailsForCloud(request,timeTakenInMillis);
			return;
		}
		if (request.getParameter("appID") != null) {
			props.put("appID", request.getParameter("appID"));
		}
		if (request.getParameter("serviceID") != null) {
			props.put("serviceID", request.getParameter("serviceID"));
		}
		if (request.getAttribute("requestID") != null) {
			props.put("requestID", request.getAttribute("requestID"));
		}
		if (request.getAttribute("cacheid") != null) {
			props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
		}
		if (request.getHeader("user-agent") != null) {
			props.put("useragent", request.getHeader("user-agent"));
		}
		if (request.getParameter("channel") != null) {
			props.put("channel", request.getParameter("channel"));
		}

		// Recorded in addition to REMOTEADDRESS, so both the proxy hop and the forwarded client
		// address are kept.
		String xForwardedForIP = getXForwardedIP(request);
		if (xForwardedForIP != null) {
			props.put("X-Forwarded-For", xForwardedForIP);
		}

		if (request.getRemoteAddr() != null) {
			props.put("REMOTEADDRESS", request.getRemoteAddr());
		}
		if(request.getAttribute("deviceID") != null ) {
			props.put("deviceID", request.getAttribute("deviceID"));
		}
		
		Object o1 = request.getAttribute("serviceTimeInMillis");
		// middlewareTimeInMillis is total time minus service time. For example, 250 total and 180
		// service gives "70". It is omitted unless the attribute is a Long.
		if(o1 != null&& o1 instanceof Long ){
			long totalServiceTime = (Long) o1;
			long middlewareProcessingTime =  timeTakenInMillis-totalServiceTime;
			props.put("middlewareTimeInMillis", middlewareProcessingTime+"");
		}

		// These fixed identifiers tag the record as a doFilter call from the web filter, whatever
		// class actually calls this.
		props.put("methodName", "doFilter");
		props.put("className", "com.solvavo.middleware.common.MemCacheDCFilter");
		props.put("typeDef", "WEBFILTER");
		props.put("timeTakenInMillis", timeTakenInMillis+"");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, "Interceptor generated Metrics");
			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		} catch (IOException e) {
			logger.error("Error ", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}
	}
	
	/**
	 * Shared with logDetailsForCloud, so the rip field and X-Forwarded-For use the same
	 * extraction.
	 */
	public static String getXForwardedIP(HttpServletRequest request) {
		return AbstractLogService.getXForwardedIP(request);
	}
	
	/**
	 * Nothing is pushed when request is null or konyreportingparams is blank. Any missing system
	 * property simply leaves its key out.
	 */
	public static void logDetailsForCloud(HttpServletRequest request, long timeTakenInMillis) {
		JSONObject props = null;

		try {
			if (request != null) {
				props = new JSONObject();
				if(System.getProperty("KONY_ACCOUNT_ID")!=null){
					props.put("kaid", System.getProperty("KONY_ACCOUNT_ID"));
				}
				if(System.getProperty("ENVIRONMENT_ID")!=null){
					props.put("eid", System.getProperty("ENVIRONMENT_ID"));
				}
				if(System.getProperty("AMAZON_ACCOUNT_ID")!=null){
					props.put("awsid", System.getProperty("AMAZON_ACCOUNT_ID"));
				}
				if(System.getProperty("AMAZON_EBS_ID")!=null){
					props.put("ebid", System.getProperty("AMAZON_EBS_ID"));
				}
				if (request.getParameter("serviceID") != null) {
					props.put("svcid", request.getParameter("serviceID"));
				}
				if (request.getAttribute("requestID") != null) {
					props.put("rid", request.getAttribute("requestID"));
				}
				// A non-empty metricsMap becomes a one-element array. A missing map still yields
				// an empty array, so metrics is always present.
				if (request.getAttribute("metricsMap") != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> metricLocalMap = (Map<String, Object>) request.getAttribute("metricsMap");
					props.put("metrics", mapToJSON(metricLocalMap));
				}else{
					props.put("metrics", new org.json.JSONArray());
				}
				props.put("tdur", timeTakenInMillis);
				// Each duration attribute must be a Long. Any other type throws, the generic catch
				// logs it, and the whole record is dropped.
				long serviceTime = 0l;
				if (request.getAttribute("serviceTimeInMillis") != null) {
					serviceTime = ((Long) request.getAttribute("serviceTimeInMillis")).longValue();
				}
				props.put("exdur", serviceTime);

				// preProcessorDur is not written on its own; it is folded into predur below.
				long  preProcessTime = 0l;
				if (request.getAttribute("preProcessorDur") != null) {
					preProcessTime = (Long) request.getAttribute("preProcessorDur");
				}

				long  postprocessTime = 0l;
				if (request.getAttribute("postProcessorDur") != null) {
					postprocessTime = (Long) request.getAttribute("postProcessorDur");
				}
				props.put("postdur", postprocessTime);

				long  prsprocessTime = 0l;
				if (request.getAttribute("prsdur") != null) {
					prsprocessTime = (Long) request.getAttribute("prsdur");
				}
				props.put("prsdur", prsprocessTime);

				long  urlprocessTime = 0l;
				if (request.getAttribute("urlProviderDur") != null) {
					urlprocessTime = (Long) request.getAttribute("urlProviderDur");
				}
				// predur holds preProcessorDur plus urlProviderDur.
				preProcessTime += urlprocessTime;
				props.put("predur", preProcessTime);
				
				long totExtTime=serviceTime+preProcessTime+postprocessTime+prsprocessTime;
				
				// idur is the time left after external phases. For example, tdur 500 minus (exdur
				// 300 + predur 20+10 + postdur 15 + prsdur 5) gives 150. It can go negative if the
				// attributes exceed the total.
				props.put("idur", (timeTakenInMillis - totExtTime));

				String xForwardedForIP = getXForwardedIP(request);

				// The forwarded client address takes priority over the socket peer address.
				if (xForwardedForIP != null) {
					props.put("rip", xForwardedForIP);
				} else if (request != null && request.getRemoteAddr() != null) {
					props.put("rip", request.getRemoteAddr());
				}

				String jsonString = request.getParameter("konyreportingparams");
				logger.debug("JSON Request param for cloud logging report : " + jsonString);
				if (StringUtils.isNotBlank(jsonString)) {
					// The parameter must be a JSON object string. A parse failure raises
					// JSONException, which is caught below, and nothing is pushed.
					JSONObject json = new JSONObject(jsonString);
					if (json != null) {
						if (json.has("aid"))
							props.put("aid", json.get("aid"));
						else
							logger.debug("aid missing in service logging ");

						if (json.has("aname"))
							props.put("aname", json.get("aname"));
						else
							logger.debug("aname missing in service logging ");

						if (json.has("chnl"))
							props.put("chnl", json.get("chnl"));
						else
							logger.debug("chnl missing in service logging ");

						if (json.has("did"))
							props.put("did", json.get("did"));
						else
							logger.debug("did missing in service logging ");

						if (json.has("atype"))
							props.put("atype", json.get("atype"));
						else
							logger.debug("atype missing in service logging ");

						if (json.has("plat"))
							props.put("plat", json.get("plat"));
						else
							logger.debug("plat missing in service logging ");

						// fid and kuid default to "", so these keys are always present. Other
						// missing keys are only logged.
						if (json.has("fid"))
							props.put("fid", json.get("fid"));
						else
							props.put("fid", "");

                        // ts is the time of logging, not the request start, formatted by
                        // CloudUtils.
                        props.put("ts", CloudUtils.getDateUTCString(new Date()));

						if (json.has("dm"))
							props.put("dm", json.get("dm"));
						else
							logger.debug("dm missing in service logging ");

						if (json.has("os"))
							props.put("os", json.get("os"));
						else
							logger.debug("os missing in service logging ");

						// A blank sid is logged as an error, but the record is still pushed.
						String sid = CloudUtils.getCloudSID(request,json);
						if (StringUtils.isNotBlank(sid)) {
							props.put("sid", sid);
						} else {
							logger.error("sid missing in service logging ");

						}

						if (json.has("kuid"))
							props.put("kuid", json.get("kuid"));
						else
							props.put("kuid", "");

						// The user-agent header wins over json ua. The json value is cast to
						// String, so a non-string ua makes the generic catch drop the record.
						if (request.getHeader("user-agent") != null) {
							props.put("ua", request.getHeader("user-agent"));
						} else if (json.has("ua") && ((String)json.get("ua")).length()>0) {
							props.put("ua", json.get("ua"));
						} else {
							logger.debug("ua missing in service logging ");
						}

						if (json.has("stype"))
							props.put("stype", json.get("stype"));
						else
							logger.debug("stype missing in service logging ");
						
						if (json.has("aver"))
							props.put("aver", json.get("aver"));
						else
							logger.info("aver missing in session tracking logging info");

					}
					// Pushed only when reporting params were supplied, so non-client calls produce
					// no cloud record.
					SQSLogService.getInstance().pushMessage(props);
				}
			}
		} catch (JSONException joex) {
			logger.error("error while converting json request to JSON object " + joex);
		} catch (Exception e) {
			logger.error("ERROR : Can not generate metrics. Attribute values are missing", e);
		}
	}
	
	/**
	 * Never returns null. A null or empty map, or any conversion error, yields an empty array;
	 * otherwise JSONArray.put(Map) adds the map as a single JSONObject element.
	 */
	private static org.json.JSONArray mapToJSON(Map<String, Object> map){
		org.json.JSONArray arrayToPut = null;
		if(map != null && map.size() > 0){
			try{
				arrayToPut = new org.json.JSONArray();
				arrayToPut.put(map);
			}
			catch(Exception e){
				logger.debug("Error while converting Map to Json "+e.getMessage());
				arrayToPut = new org.json.JSONArray();
			}
			
		}else{
			arrayToPut = new org.json.JSONArray();
		}
		return arrayToPut;
	}

}
