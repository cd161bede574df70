/*
 * Turns per-request timing and request identity data into metric records. logService and
 * logRichClientDetails each gather request parameters, attributes, headers and session data into a
 * Properties object, serialize it with Properties.store and write the text to the log at info
 * level. logRichClientDetails first hands the servlet request to logDetailsForCloud when the
 * environment supplies a queue service; that method builds a JSON record of durations, account ids
 * and client-reported fields and pushes it to the queue, and with Amazon S3 support on the local
 * log record is then skipped. getXForwardedIP supplies the client address to both paths.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogService {
	
	private static final Logger logger = Logger.getLogger(LogService.class);
	
	/**
	 * This method logs the time taken in the connectors
	 * 
	 * @param request Holds request parameters
	 * @param metricsClassType Holds class type used for the metrics
	 * @param timeTakenInMillis Holds time taken
	 * 
	 */
	public static void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis) {
		// Properties extends Hashtable, so put throws NullPointerException on a null value; each
		// optional value is therefore checked first, while metricsClassType and timeTakenInMillis
		// are put unchecked and must not be null. A null request leaves the set empty, and the
		// logged record then holds only the header lines.
		Properties props = new Properties();
		if(request != null) {
			if(request.getParameter("appID") != null) {
				props.put("appID", request.getParameter("appID"));
			}
			if(request.getParameter("serviceID") != null) {
				props.put("serviceID", request.getParameter("serviceID"));
			}
			// For the sms channel the request id is read from the DataControllerRequest's own
			// attributes; for any other channel, including a missing one, it is read from the
			// underlying servlet request, and the user agent is added as well.
			if("sms".equals(request.getParameter("channel"))) {
				if(request.getAttribute("requestID") != null) {
					props.put("requestID", request.getAttribute("requestID"));
				}
				if(request.getAttribute("cacheid") != null) {
					props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
				}
			} else {
				HttpServletRequest req =(HttpServletRequest) request.getOriginalRequest();
				if(req != null && req.getAttribute("requestID") != null) {
					props.put("requestID", req.getAttribute("requestID"));
				}
				if(request.getAttribute("cacheid") != null) {
					props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
				}
				if(request.getHeader("user-agent")!=null){
					props.put("useragent",request.getHeader("user-agent"));
				}
			}			
			// The remote address is added for every channel, but only when the wrapped request is
			// a servlet request.
			if(request.getOriginalRequest() != null && request.getOriginalRequest() instanceof HttpServletRequest)
			{
				HttpServletRequest req =(HttpServletRequest) request.getOriginalRequest();
				if((req != null) && (req.getRemoteAddr()!=null)){
					props.put("REMOTEADDRESS",req.getRemoteAddr());
				}
			}
			Session session = request.getSession(false);
			if(session!=null){
				// The deviceID session attribute is cast to Integer, so it must hold an Integer or
				// be absent; it is logged as its decimal string.
				Integer deviceID=((Integer)session.getAttribute("deviceID"));
				if(deviceID!=null){
					props.put("deviceID", String.valueOf(deviceID));
				}
			}
			if(request.getParameter("channel")!=null){
				props.put("channel", request.getParameter("channel"));
			}
			// These four keys are set last and unconditionally, so every record for a non-null
			// request is tagged as a connector execute timing whatever optional fields were found.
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
		}finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}
	}

	/**
	 * This method is used to get timetaken for user and session activity logging  for rich clients 
	 * 
	 * @param request Holds request parameters
	 * @param timeTakenInMillis Holds time taken
	 * 
	 */
	public static void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis) {
		Properties props = new Properties();
		QueueService queueService= null;
		// The queue service is looked up only when an environment exists; without one the cloud
		// path is skipped and only the local log record is written.
		if(EnvironmentFactory.getEnvironment()!=null){
			queueService= EnvironmentFactory.getEnvironment().getQueueService();
		}
		if(queueService!= null){
			logDetailsForCloud(request, timeTakenInMillis, queueService);
			// With S3 support on, the cloud event is the only output and the local Properties
			// record is never built.
			if(MiddlewareUtils.isAmazonS3Support()){
				return;
			}
		}
		if(request.getParameter("appID") != null) {
			props.put("appID", request.getParameter("appID"));
		}
		if(request.getParameter("serviceID") != null) {
			props.put("serviceID", request.getParameter("serviceID"));
		}
		if(request.getAttribute("requestID") != null) {
			props.put("requestID", request.getAttribute("requestID"));
		}

		if(request.getAttribute("cacheid") != null) {
			props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
		}
		
		if(request.getHeader("user-agent")!=null){
			props.put("useragent",request.getHeader("user-agent"));
		}
		
		// Properties rejects null values, so "channel" is only added when present.
		if(request.getParameter("channel") != null) {
			props.put("channel",request.getParameter("channel"));
		}

		// The first X-Forwarded-For entry is logged alongside the direct peer address, so a
		// request through a proxy keeps both the client and the proxy address.
		String xForwardedForIP = getXForwardedIP(request);
		if(xForwardedForIP != null){
			props.put("X-Forwarded-For",xForwardedForIP);
		}
		
		if(request.getRemoteAddr()!=null){
			props.put("REMOTEADDRESS",request.getRemoteAddr());
		}
		
		if(request.getAttribute("deviceID") != null) {
			props.put("deviceID", request.getAttribute("deviceID"));
		}
		
		// middlewareTimeInMillis is the total time minus the back-end service time, for example
		// 250 - 180 = 70; it is added only when the attribute is a Long, so any other type is
		// skipped without a message.
		Object o1 = request.getAttribute( "serviceTimeInMillis" );
		if( null != o1 && o1 instanceof Long){
			long totalServiceTime = ((Long) o1).longValue();
			long middlewareProcessingTime = (long)(timeTakenInMillis - totalServiceTime);
		    props.put("middlewareTimeInMillis", middlewareProcessingTime+"");
		}

		// The record is tagged as coming from the web filter's doFilter, in contrast to the
		// CONNECTOR tag that logService uses.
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
		}finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}
	}
	
	public static String getXForwardedIP(HttpServletRequest request){
		String xff = request.getHeader("X-Forwarded-For");

		if(xff!=null){
			String[] xffarr = xff.split("[\\s,]+");
		return xffarr[0];
		}
		return null;
	}
	
	/**
	 * This method is used log session tracking and user details for cloud report
	 * @param request
	 * @param timeTakenInMillis
	 * @param queueService
	 */
	public static void logDetailsForCloud(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {
		// Nothing is thrown to the caller: a parse failure in any embedded JSON string is logged
		// as a JSONException, and any other failure, such as an attribute of the wrong type, goes
		// to the generic handler; in both cases no event is pushed.
		JSONObject props = null;
		try {
			if(request!=null){
				props = new JSONObject();
				// Account and environment ids come from environment configuration rather than from
				// the request, and each is included only when configured.
				if(EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name())!=null){
					props.put("kaid", EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
				}
				if(EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name())!=null){
					props.put("eid", EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()));
				}
				if(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name())!=null){
					props.put("awsid", EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name()));
				}
				if(EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name())!=null){
					props.put("ebid", EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name()));
				}

				if(request.getParameter("serviceID") != null) {
					props.put("svcid", request.getParameter("serviceID"));
				}
				if(request.getAttribute("requestID") != null) {
					props.put("rid", request.getAttribute("requestID"));
				}
				
				/**
				 * Custom metrics stored in the 'customMetrics' request attribute are picked up here.
				 */
				if(request.getAttribute("customMetrics") != null) {
					// A present attribute must be a KonyCustomMetrics; its JSON text becomes the
					// metrics array, while blank text or a missing attribute yields an empty
					// array, so metrics is present in every pushed event.
					KonyCustomMetrics customMetrics = (KonyCustomMetrics)request.getAttribute("customMetrics");
					JSONArray metricsObj = null;
					if(customMetrics != null) {
						String metricsStr = customMetrics.getCustomMetricsJSON();
						if(StringUtils.isNotBlank(metricsStr)) {
							metricsObj = new JSONArray(metricsStr);
							props.put("metrics", metricsObj);
						}else{
							props.put("metrics", new JSONArray());
						}
					}
				}else{
					props.put("metrics", new JSONArray());
				}
				
				props.put("tdur", timeTakenInMillis);	
				long serviceTime = 0;
				// Each duration attribute must hold a Long when present, since the cast unboxes
				// it; a missing attribute counts as zero.
				if(request.getAttribute("serviceTimeInMillis") != null){
					serviceTime = (long)request.getAttribute("serviceTimeInMillis");
				}
				props.put("exdur", serviceTime);
				long preProcessTime = 0l;
				if(request.getAttribute("preProcessorDur") != null){
					preProcessTime = (long)request.getAttribute("preProcessorDur");
				}
				long postprocessTime = 0;
				if(request.getAttribute("postProcessorDur") != null){
					postprocessTime = (long)request.getAttribute("postProcessorDur");
				}
				props.put("postdur", postprocessTime);
				long prsprocessTime = 0;
				if(request.getAttribute("prsdur") != null){
					prsprocessTime = (long)request.getAttribute("prsdur");
				}
				props.put("prsdur", prsprocessTime);				
				long urlprocessTime = 0l;
				if(request.getAttribute("urlProviderDur") != null){
					urlprocessTime = (long)request.getAttribute("urlProviderDur");
				}
				
				//The url provider time is counted as pre processor duration
				preProcessTime = preProcessTime+urlprocessTime;
				
				props.put("predur", preProcessTime);
					
				// idur is the time left for the middleware itself: for tdur 500, exdur 300, predur
				// 20 + 10 = 30, postdur 15 and prsdur 5, idur is 500 - 350 = 150.
				long totExtTime = serviceTime + preProcessTime + postprocessTime + prsprocessTime;
				props.put("idur", (timeTakenInMillis-totExtTime));
				// rip prefers the first X-Forwarded-For entry and falls back to the direct peer
				// address.
				String xForwardedForIP = getXForwardedIP(request);
				if(xForwardedForIP != null){
					props.put("rip", xForwardedForIP);
				}else if((request != null) && (request.getRemoteAddr()!=null)){
					props.put("rip",request.getRemoteAddr());
				}
				// Status fields are copied from the stored response JSON only when present, and
				// the attribute is removed afterwards so it is not read again for this request;
				// with no stored response, opstatus defaults to 0.
				if(request.getAttribute("mw_response_context_data")!=null){
					String responseString = (String) request.getAttribute("mw_response_context_data");
					if(StringUtils.isNotBlank(responseString)){
						JSONObject responseJSON = new JSONObject(responseString);
						if(responseJSON.has("opstatus")){
							props.put("opstatus", responseJSON.get("opstatus"));
						}
						if(responseJSON.has("httpStatusCode")){
							props.put("httpStatusCode", responseJSON.get("httpStatusCode"));
						}
						if(responseJSON.has("errmsg")){
							props.put("errmsg", responseJSON.get("errmsg"));
						}
					}
					request.removeAttribute("mw_response_context_data");
				}else{
					props.put("opstatus",0);
				}
				// The error stack is moved into the event and removed from the request in the same
				// way.
				Object errStack = request.getAttribute("errstack");
				if(errStack!=null){
					props.put("errstack",errStack);
					request.removeAttribute("errstack");
				}
				// Client-reported fields come from the konyreportingparams parameter; when it is
				// blank, the event built so far is discarded and nothing is pushed.
				String jsonString = request.getParameter("konyreportingparams");
				logger.debug("JSON Request param for cloud logging report : "+ jsonString);
				if(StringUtils.isNotBlank(jsonString))
				{
					JSONObject json = new JSONObject(jsonString);
					if(json!=null)
					{
						if(json.has("aid")){
							props.put("aid", json.get("aid"));
						}else{
							logger.debug("aid missing in service logging ");								
						}
						if(json.has("aname")){
							props.put("aname", json.get("aname"));
						}else{
							logger.debug("aname missing in service logging ");								
						}
						if(json.has("chnl")){
							props.put("chnl", json.get("chnl"));
						}else{
							logger.debug("chnl missing in service logging ");								
						}
						if(json.has("did")){
							props.put("did", json.get("did"));
						}else{
							logger.debug("did missing in service logging ");								
						}
						if(json.has("atype")){
							props.put("atype", json.get("atype"));
						}else{
							logger.debug("atype missing in service logging ");							
						}
						if(json.has("plat")){
							props.put("plat", json.get("plat"));
						}else{
							logger.debug("plat missing in service logging ");								
						}
						// fid and kuid are always present, defaulting to empty strings, whereas
						// most other missing client fields are only noted in the log or left out.
						if(json.has("fid")){
							props.put("fid", json.get("fid"));
						}else{
							props.put("fid", "");
						}
						// ts records when this event was built, not when the request started.
						props.put("ts", CloudUtils.getDateUTCString(new Date()));
						if(json.has("dm")){
							props.put("dm", json.get("dm"));
						}else{
							logger.debug("dm missing in service logging ");								
						}
						if(json.has("os")){
							props.put("os", json.get("os"));
						}else{
							logger.debug("os missing in service logging ");								
						}
						// The session id is resolved from the request and the reporting JSON
						// together; a blank result is logged as an error, but the event is still
						// pushed without sid.
						String sid = CloudUtils.getCloudSID(request,json);
						if(StringUtils.isNotBlank(sid)){
							props.put("sid",sid);
						}
						else{
							logger.error("sid missing in service logging ");								
						}
						if(json.has("kuid")){
							props.put("kuid", json.get("kuid"));
						}else{
							props.put("kuid", "");
						}
						// The user-agent header takes precedence over the client-supplied ua
						// value, which is used only when it is a non-empty string.
						if(request.getHeader("user-agent")!=null){
							props.put("ua",request.getHeader("user-agent"));
						}
						else
						{
							if(json.has("ua") && ((String) json.get("ua")).length()>0){
								props.put("ua", json.get("ua"));
							}else{
								logger.debug("ua missing in service logging ");
							}
						}
						if(json.has("stype")){
							props.put("stype", json.get("stype"));
						}else{
							logger.debug("stype missing in service logging ");								
						}
						if(json.has("aver")){
							props.put("aver", json.get("aver"));
						}else{
							logger.info("aver missing in session tracking logging info");								
						}
						if(json.has("sdktype")){
							props.put("sdktype", json.get("sdktype"));
						}
						if(json.has("sdkversion")){
							props.put("sdkversion", json.get("sdkversion"));
						}
						if (json.has("mfaid")) {
							props.put("mfaid", json.get("mfaid"));
						}
						if (json.has("mfbaseid")) {
							props.put("mfbaseid", json.get("mfbaseid"));
						}
						if (json.has("mfaname")) {
							props.put("mfaname", json.get("mfaname"));
						}
					}
					// Both the client's reporting JSON and the built metrics object are handed to
					// the queue service.
					queueService.pushEventsWithRequestMetrics(json,props);
				}
			}
		} catch (JSONException joex) {
			logger.error("error while converting json request to JSON object "+joex);

		}
		catch (Exception e) {
			logger.error("ERROR : Can not generate metrics. Attribute values are missing", e);
		}
	}
	
	/**
	 * Wraps the map as the single element of a new array; a null or empty map, or a failure while
	 * adding it, yields an empty array instead.
	 */
	private static JSONArray mapToJSON(Map<String, Object> map) {
		JSONArray arrayToPut = null;
		if (map != null && map.size() > 0) {
			try {
				arrayToPut = new JSONArray();
				arrayToPut.put(map);
			} catch (Exception e) {
				logger.debug("Error while converting Map to Json " + e.getMessage());
				arrayToPut = new JSONArray();
			}
		} else {
			arrayToPut = new JSONArray();
		}
		return arrayToPut;
	}
}
