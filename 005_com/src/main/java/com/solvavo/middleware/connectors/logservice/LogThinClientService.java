/*
 * Records timing and identity metrics for one servlet request, either as a JSON event sent to a
 * queue service or as a properties log entry. logThinClientDetails asks the current environment
 * for a QueueService. When there is one, it calls logThinClientDetailsForCloud, which builds the
 * JSON event and pushes it; when Amazon S3 support is also on, nothing more is done. Otherwise it
 * writes request attributes and headers to one info log entry, leaving out names on the do-not-log
 * list. Both paths use getXForwardedIP for the client address and get middleware time by
 * subtracting the measured durations from the total.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogThinClientService {

	private final static Logger logger = Logger.getLogger(LogThinClientService.class);


	/**
	 * timeTakenInMillis is the total request time; the log path reports the middleware share of it
	 * as this total minus serviceTimeInMillis.
	 */
	public static void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis) {

		QueueService queueService = null;

		if(EnvironmentFactory.getEnvironment()!=null){

			queueService =   EnvironmentFactory.getEnvironment().getQueueService();
		}

		if(queueService!=null){

			logThinClientDetailsForCloud(request,timeTakenInMillis,queueService);

			// Without S3 support the request is reported twice: once as the queued cloud event and
			// once as the log entry built below.
			if(MiddlewareUtils.isAmazonS3Support()) {
				return;
			}
		}

		Properties props = new Properties();

		String appid = (String) request.getAttribute("appID");

		// Each value is added only when it is present and its name is not on the do-not-log list;
		// most checks use the same key that is written.
		if (appid != null) {
			if(!MiddlewareValidationListener.getDoNotLogList().contains("appID"))
				props.put("appID", appid);
		}

		String formId = (String) request.getAttribute("pageID");

		// pageID takes precedence, and serviceID is recorded only when the request has no pageID.
		if (formId != null) {
			if(!MiddlewareValidationListener.getDoNotLogList().contains("pageID"))
				props.put("pageID", formId);
		}else {
			String serviceId = (String) request.getAttribute("serviceID");
			if(serviceId!=null){
				if(!MiddlewareValidationListener.getDoNotLogList().contains("serviceID"))
					props.put("serviceID", serviceId);
			}
		}

		String cacheId = (String) request.getAttribute("cacheid");
		if(cacheId!=null){
			// The do-not-log check uses the attribute name "cacheid", but the value is stored
			// under the key SESSIONID.
			if(!MiddlewareValidationListener.getDoNotLogList().contains("cacheid"))
				props.put("SESSIONID", request.getAttribute("cacheid"));			
		}

		if (request.getHeader("referer") != null) {
			if(!MiddlewareValidationListener.getDoNotLogList().contains("referer"))
				props.put("referer", request.getHeader("referer"));
		}

		// Unlike the surrounding entries, this value is added without consulting the do-not-log
		// list.
		String xForwardedForIP = getXForwardedIP(request);
		if(xForwardedForIP!=null) {
			props.put("X-Forwarded-For",xForwardedForIP);
		}

		if (request.getRemoteAddr() != null) {
			if(!MiddlewareValidationListener.getDoNotLogList().contains("REMOTEADDRESS"))
				props.put("REMOTEADDRESS", request.getRemoteAddr());
		}

		String deviceID = (String) request.getAttribute("deviceID");
		if (deviceID != null) {
			if(!MiddlewareValidationListener.getDoNotLogList().contains("deviceID"))
				props.put("deviceID", deviceID);
		}

		Object serviceTimeValue = request.getAttribute("serviceTimeInMillis");

		// Only a Long attribute is used; for example, total 850 and service 600 give
		// middlewareTimeInMillis 250. A value of any other type is skipped rather than failing.
		if (serviceTimeValue != null && serviceTimeValue instanceof Long) {
			long totalServiceTime = ((Long) serviceTimeValue)
					.longValue();
			long middlewareProcessingTime = timeTakenInMillis
					- totalServiceTime;
			props.put("middlewareTimeInMillis", middlewareProcessingTime
					+ "");
		}

		// The total time is always present, and it is stored as a string like the other values.
		props.put("timeTakenInMillis",
				timeTakenInMillis + "");

		if(request.getAttribute("requestID") !=null){
			if(!MiddlewareValidationListener.getDoNotLogList().contains("requestID")){
				props.put("requestID", request.getAttribute("requestID"));
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {

			// Properties.store writes the comment line, a timestamp comment and escaped key=value
			// lines, in no guaranteed key order.
			props.store(out, "Interceptor generated Metrics");
			// Decodes the bytes with the platform default charset; store itself writes ISO-8859-1
			// with non-Latin-1 characters escaped.
			String metrics = new String(out.toByteArray());
			logger.info(metrics);

		} catch (IOException e) {
			MiddlewareUtils.maskTrace("Error ", e);
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException ioe) {
					MiddlewareUtils.maskTrace(ioe.getMessage(), ioe);
				}
			}
		}


	}

	public static String getXForwardedIP(HttpServletRequest request) {
		String xff = request.getHeader("X-Forwarded-For");
		if (xff != null) {
			return  xff.split("[\\s,]+")[0];
		} 

		return null;
	}

	/**
	 * An event is pushed only when the konyreportingparams parameter is non-blank. Every exception
	 * is caught and logged, so a failure here never reaches the caller.
	 */
	public static void logThinClientDetailsForCloud(HttpServletRequest request, long timeTakenInMillis,QueueService queueService) {
		JSONObject props = null;

		try {
			if (request != null) {
				props = new JSONObject();

				// Account and environment identifiers come from configuration and are added only
				// when configured.
				if(EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name())!=null){
					props.put("kaid",  EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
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

				// Here serviceID is read as a request parameter, whereas the log path reads it as
				// an attribute.
				if (request.getParameter("serviceID") != null) {

					props.put("svcid", request.getParameter("serviceID")); 
				}

				if (request.getAttribute("requestID") != null) {

					props.put("rid", request.getAttribute("requestID"));
				}

				if (request.getAttribute("cacheid") != null) {

					// This sid may be replaced further down by the value from
					// CloudUtils.getCloudSID.
					props.put("sid",String.valueOf(request.getAttribute("cacheid")));
				}

				props.put("tdur",timeTakenInMillis); //long

				long serviceTime = 0;
				if(request.getAttribute("serviceTimeInMillis") != null){
					// The cast unboxes through Long, so an attribute of another type throws
					// ClassCastException. The handler at the end catches it, and no event is
					// pushed.
					serviceTime = (long) request.getAttribute("serviceTimeInMillis");
				}

				props.put("exdur", serviceTime); //long

				long preProcessTime = 0;
				if(request.getAttribute("preProcessorDur") != null){
					preProcessTime = (long) request.getAttribute("preProcessorDur");
				}

				long postprocessTime = 0; 
				if(request.getAttribute("postProcessorDur") != null){
					postprocessTime = (long) request.getAttribute("postProcessorDur");
				}

				props.put("postdur",postprocessTime);

				long prsprocessTime = 0; 

				if(request.getAttribute("prsdur") != null){
					prsprocessTime = (long) request.getAttribute("prsdur");
				}

				props.put("prsdur",prsprocessTime);

				// URL provider time is counted as part of the pre-processing duration
				long urlprocessTime = 0; 

				if(request.getAttribute("urlProviderDur") != null){
					urlprocessTime = (long) request.getAttribute("urlProviderDur");
				}

				// URL provider time is added into predur after prsdur has already been recorded
				// separately.
				preProcessTime+=urlprocessTime;

				props.put("predur", preProcessTime);

				// Example: tdur 1000, exdur 600, predur 50+20=70, postdur 30 and prsdur 40 give
				// idur = 1000 - 740 = 260.
				long totExtTime = (serviceTime+preProcessTime+postprocessTime+prsprocessTime);
				props.put("idur",timeTakenInMillis-totExtTime);  //long


				// rip prefers the first forwarded address and falls back to the socket's remote
				// address.
				String xForwardedForIP = getXForwardedIP(request);
				if(xForwardedForIP!=null) {
					props.put("rip",xForwardedForIP);
				} else if(request!=null && request.getRemoteAddr() != null) {
					props.put("rip",request.getRemoteAddr()); 
				}

				// Only opstatus, httpStatusCode and errmsg are copied from the response context.
				// When the attribute is absent, opstatus defaults to 0; when it is present but
				// blank, no opstatus is set.
				if (request.getAttribute("mw_response_context_data") != null) {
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
					// The attribute is removed once read, so this call consumes it.
					request.removeAttribute("mw_response_context_data");
				} else {
					props.put("opstatus",0);
				}

				// The error stack is copied as-is and then removed from the request, like the
				// response context.
				Object errStack = request.getAttribute("errstack");
				if (errStack != null) {
					props.put("errstack",errStack);
					request.removeAttribute("errstack");
				}

				// The client-supplied reporting JSON supplies the app, device and SDK fields
				// below. Malformed JSON raises JSONException, and then nothing is pushed.
				String jsonString = request.getParameter("konyreportingparams");
				logger.debug("JSON Request param for cloud logging report : " + jsonString);
				if(StringUtils.isNotBlank(jsonString)){
					JSONObject json = new JSONObject(jsonString);
					if(json!=null){

						if(json.has("aid")){
							props.put("aid",json.get("aid"));
						}else{
							logger.debug("aid missing in service logging ");
						}

						if(json.has("aname")){
							props.put("aname",json.get("aname"));
						}else{
							logger.debug("aname missing in service logging ");
						}

						if(json.has("chnl")){
							props.put("chnl",json.get("chnl"));
						}else{
							logger.debug("chnl missing in service logging ");
						}

						if(json.has("did")){
							props.put("did",json.get("did"));
						}else{
							logger.debug("did missing in service logging ");
						}

						if(json.has("atype")){
							props.put("atype",json.get("atype"));
						}else{
							logger.debug("atype missing in service logging ");
						}
						if(json.has("plat")){
							props.put("plat",json.get("plat"));
						}else{
							logger.debug("plat missing in service logging ");
						}

						// fid and kuid default to an empty string when absent, while most other
						// missing fields are only logged at debug level.
						if(json.has("fid")){
							props.put("fid",json.get("fid"));
						}else{
							props.put("fid","");
						}

						// ts is the server's current time, formatted by CloudUtils, not a value
						// taken from the client.
						props.put("ts",CloudUtils.getDateUTCString(new Date()));

						if(json.has("dm")){
							props.put("dm",json.get("dm"));
						}else{
							logger.debug("dm missing in service logging ");
						}

						if(json.has("os")){
							props.put("os",json.get("os"));
						}else{
							logger.debug("os missing in service logging ");
						}

						// A non-blank sid from CloudUtils overrides the cacheid-derived sid; when
						// it is blank, the earlier value, if any, is kept and an error is logged.
						String sid = CloudUtils.getCloudSID(request, json);

						if(StringUtils.isNotBlank(sid)){
							props.put("sid",sid);
						}else{
							logger.error("sid missing in service logging ");
						}

						if(json.has("kuid")){
							props.put("kuid",json.get("kuid"));
						}else{
							props.put("kuid","");
						}

						// The user-agent header wins; the JSON ua is cast to String, so a
						// non-string value ends in the generic handler.
						if(request.getHeader("user-agent") != null ){
							props.put("ua",request.getHeader("user-agent"));
						}else if(json.has("ua") && ((String)json.get("ua")).length() > 0){
							props.put("ua",json.get("ua"));
						}else{
							logger.debug("ua missing in service logging ");
						}

						if(json.has("stype")){
							props.put("stype",json.get("stype"));
						}else{
							logger.debug("stype missing in service logging ");
						}

						if(json.has("aver")) {

							props.put("aver",json.get("aver"));
						} else {

							logger.info("aver missing in session tracking logging info");

						}

						if (json.has("sdktype")){
							props.put("sdktype",json.get("sdktype"));
						}

						if (json.has("sdkversion")){
							props.put("sdkversion",json.get("sdkversion"));
						}

						if(json.has("mfaid")){
							props.put("mfaid",json.get("mfaid"));
						}

						if (json.has("mfbaseid")){
							props.put("mfbaseid",json.get("mfbaseid"));
						}

						if(json.has("mfaname")){
							props.put("mfaname",json.get("mfaname"));
						}

						// metrics is always set: to the parsed custom metrics when they exist,
						// otherwise to an empty array.
						if(request.getAttribute("customMetrics") != null) {
							KonyCustomMetrics customMetrics = (KonyCustomMetrics)request.getAttribute("customMetrics");
							JSONArray metricsObj = null;
							if (customMetrics != null) {
								String metricsStr = customMetrics.getCustomMetricsJSON();
								if (StringUtils.isNotBlank(metricsStr)) {
									metricsObj = new JSONArray(metricsStr);
									props.put("metrics", metricsObj);
								} else {
									props.put("metrics", new JSONArray());
								}
							}
						}else{
							props.put("metrics", new JSONArray());
						}

					}

					// The queue receives both the raw reporting JSON and the assembled event
					// properties.
					queueService.pushEventsWithRequestMetrics(json,props);
				}
			}
		} catch (JSONException joex) {
			// Covers malformed response context or reporting JSON; the event is dropped and only
			// logged.
			logger.error("error while converting json request to JSON object " + joex);
		} catch(Exception e) {

			// Catches everything else, such as a duration attribute of an unexpected type, so
			// request handling continues without metrics.
			logger.error("ERROR : Can not generate metrics. Attribute values are missing",e);
		}
	}

}
