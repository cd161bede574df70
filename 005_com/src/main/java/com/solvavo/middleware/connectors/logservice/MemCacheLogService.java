/*
 * Builds one metrics record per request and sends it either to the application log as a Java
 * Properties text block or, as JSON, to a cloud queue service. logService records connector calls
 * from a DataControllerRequest, while logRichClientDetails and logThinClientDetails record
 * filter-level timings from an HttpServletRequest. Each of those two filter methods first looks up
 * the environment's queue service. When one exists they call logDetailsToQueue or
 * logThinClientDetailsForCloud, and they stop there if S3 support is on; otherwise they also write
 * the Properties log. The queue methods read and then remove the response-context and errstack
 * attributes, so that request state is consumed by the first call that logs it.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.MiddlewareValidationListener;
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
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields of its own; everything each method logs comes from the request passed
 * in and from environment lookups.
 */
public class MemCacheLogService extends AbstractLogService {

	private final static Logger logger = Logger.getLogger(MemCacheLogService.class);

	public MemCacheLogService() {
	}

	/**
	 * Writes one Properties record for a connector execution, tagged methodName=execute and
	 * typeDef=CONNECTOR, with className set to metricsClassType and timeTakenInMillis stored as
	 * given. When request is null nothing is added, so only the header lines of an empty
	 * Properties block are logged.
	 */
	@Override
	public void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis) {

		Properties props = new Properties();
		if (request != null) {

			props.put("appID", request.getParameter("appID"));
			props.put("serviceID", request.getParameter("serviceID"));

			// The sms channel reads requestID from the DataControllerRequest's own attributes and
			// never records a user-agent; every other channel reads requestID from the wrapped
			// servlet request and adds the user-agent header when present.
			if ("sms".equals(request.getParameter("channel"))) {
				if (request.getAttribute("requestID") != null) {
					props.put("requestID", request.getAttribute("requestID"));
				}
				if (request.getAttribute("cacheid") != null) {
					// cacheid is logged under the key SESSIONID and passed through String.valueOf,
					// so a non-String id is stored as its text form.
					props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
				}
			} else {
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

			// The remote address is taken only when the wrapped request passes the instanceof
			// HttpServletRequest check.
			if (request.getOriginalRequest() != null && request.getOriginalRequest() instanceof HttpServletRequest) {
				HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();

				if (req != null && req.getRemoteAddr() != null) {
					props.put("REMOTEADDRESS", req.getRemoteAddr());
				}
			}

			// deviceID is read only when getSession(false) returns a session; the attribute is
			// cast to Integer and stored as its decimal text.
			Session session = request.getSession(false);

			if (session != null) {
				Integer deviceID = (Integer) session.getAttribute("deviceID");
				if (deviceID != null) {
					props.put("deviceID", String.valueOf(deviceID));
				}
			}
			
			if(request.getParameter("channel") != null) {
				props.put("channel", request.getParameter("channel"));
			}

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
			// A write failure is only logged; the caller is not told that the metrics were lost.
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
	 * Records a rich-client filter pass, with methodName doFilter and typeDef WEBFILTER. Queue
	 * logging runs first, and the Properties log is written as well unless a queue exists and S3
	 * support is on.
	 */
	@Override
	public void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis) {

		Properties props = new Properties();

		QueueService queueService = null;
		// When getEnvironment returns null there is no queue, and only the Properties log below is
		// written.
		if (EnvironmentFactory.getEnvironment() != null) {
			queueService = EnvironmentFactory.getEnvironment().getQueueService();
		}
		/*
		 * Lets log for the cloud as well
		 */
		if (queueService != null) {
			logDetailsToQueue(request, timeTakenInMillis, queueService);
			/*
			 * With S3 support enabled, the queue is the only log target
			 */
			if (MiddlewareUtils.isAmazonS3Support()) {
				return;
			}
			/*
			 * Queue is available but S3 support is off, so lets go ahead and
			 * do normal logging as well
			 */
		}

		// Unlike logService, each field here is added only when its value is present, so a missing
		// parameter is left out of the record.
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
		// getXForwardedIP comes from the parent class; a non-null result is logged alongside the
		// socket address below, not in place of it.
		String xForwardedForIP = this.getXForwardedIP(request);
		if (xForwardedForIP != null) {
			props.put("X-Forwarded-For", xForwardedForIP);
		}

		if (request.getRemoteAddr() != null) {
			props.put("REMOTEADDRESS", request.getRemoteAddr());
		}

		if (request.getAttribute("deviceID") != null) {
			props.put("deviceID", request.getAttribute("deviceID"));
		}

		// middlewareTimeInMillis is the total time minus the back-end service time, and it is
		// added only when serviceTimeInMillis is a Long. Example: timeTakenInMillis 250 and
		// serviceTimeInMillis 180 give 70.
		Object o1 = request.getAttribute("serviceTimeInMillis");

		if (o1 != null && o1 instanceof Long) {
			long totalServiceTime = (Long) o1;
			long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
			props.put("middlewareTimeInMillis", middlewareProcessingTime + "");
		}

		props.put("methodName", "doFilter");

		// className is a fixed string here, not taken from the request or the caller.
		props.put("className", "com.solvavo.middleware.common.MemCacheDCFilter");
		props.put("typeDef", "WEBFILTER");
		// Appending an empty string turns the long into the text value that Properties stores.
		props.put("timeTakenInMillis", timeTakenInMillis + "");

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
	 * Builds the JSON event for a rich-client request and passes it, together with the parsed
	 * reporting JSON, to queueService.pushEventsWithRequestMetrics. Nothing is pushed unless the
	 * konyreportingparams parameter is non-blank. Any exception raised while building the event
	 * stops the push and is only logged.
	 */
	@Override
	public void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {

		JSONObject props = null;

		try {

			if (request != null) {
				props = new JSONObject();

				// Account and environment identifiers come from the environment config, and each
				// key is added only when its config value is non-null.
				if (EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()) != null) {
					props.put("kaid",
							EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
				}

				if (EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()) != null) {
					props.put("eid",
							EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()));
				}

				if (EnvironmentFactory
						.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name()) != null) {
					props.put("awsid", EnvironmentFactory
							.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name()));
				}

				if (EnvironmentFactory.getConfigPropValue(
						AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name()) != null) {
					props.put("ebid", EnvironmentFactory.getConfigPropValue(
							AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name()));
				}
				if (request.getParameter("serviceID") != null) {
					props.put("svcid", request.getParameter("serviceID"));
				}
				if (request.getAttribute("requestID") != null) {
					props.put("rid", request.getAttribute("requestID"));
				}
				// metrics is always set, either to the parsed custom-metrics array when that JSON
				// is non-blank or to an empty array. Malformed metrics JSON throws a
				// JSONException, which skips the whole push.
				if (request.getAttribute("customMetrics") != null) {
					KonyCustomMetrics customMetrics = (KonyCustomMetrics) request.getAttribute("customMetrics");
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
				} else {
					props.put("metrics", new JSONArray());
				}
				props.put("tdur", timeTakenInMillis);

				// The duration attributes are cast straight to long, so each one must be a Long
				// when present; any other type throws, and the catch-all below drops the event. An
				// absent attribute counts as 0.
				long serviceTime = 0;
				if (request.getAttribute("serviceTimeInMillis") != null) {
					serviceTime = (long) request.getAttribute("serviceTimeInMillis");
				}
				props.put("exdur", serviceTime);

				long preProcessTime = 0;
				if (request.getAttribute("preProcessorDur") != null) {
					preProcessTime = (long) request.getAttribute("preProcessorDur");
				}
				
				long postprocessTime = 0;
				if (request.getAttribute("postProcessorDur") != null) {
					postprocessTime = (long) request.getAttribute("postProcessorDur");
				}
				props.put("postdur", postprocessTime);
				
				long prsprocessTime = 0;
				if (request.getAttribute("prsdur") != null) {
					prsprocessTime = (long) request.getAttribute("prsdur");
				}
				props.put("prsdur", prsprocessTime);
				
				long urlprocessTime = 0;
				if (request.getAttribute("urlProviderDur") != null) {
					urlprocessTime = (long) request.getAttribute("urlProviderDur");
				}
				// predur is written only after urlProviderDur has been added to it, so the queue
				// sees pre-processing time and URL-provider time as one figure.
				preProcessTime += urlprocessTime;
				props.put("predur", preProcessTime);
				
				// idur is what is left of the total after the external phases are taken out.
				// Example: tdur 500, exdur 300, predur 30 (preProcessorDur 20 plus urlProviderDur
				// 10), postdur 15 and prsdur 5 add up to 350 external, which gives idur 150. idur
				// goes negative if the parts add up to more than the total.
				long totExtTime = serviceTime + preProcessTime + postprocessTime + prsprocessTime;

				props.put("idur", timeTakenInMillis - totExtTime);

				// rip uses the forwarded address when there is one and falls back to the socket
				// remote address otherwise.
				String xForwardedForIP = this.getXForwardedIP(request);
				if (xForwardedForIP != null) {
					props.put("rip", xForwardedForIP);
				} else if (request != null && request.getRemoteAddr() != null) {
					props.put("rip", request.getRemoteAddr());
				}
				// The response context is read once and then removed, even when it is blank, so a
				// later logging call on the same request finds no context and reports opstatus 0.
				// opstatus, httpStatusCode and errmsg are copied only when the response JSON
				// contains them.
				if (request.getAttribute("mw_response_context_data") != null) {
					String responseString = (String) request.getAttribute("mw_response_context_data");
					if (StringUtils.isNotBlank(responseString)) {
						JSONObject responseJSON = new JSONObject(responseString);
						if (responseJSON.has("opstatus")) {
							props.put("opstatus", responseJSON.get("opstatus"));
						}
						if (responseJSON.has("httpStatusCode")) {
							props.put("httpStatusCode", responseJSON.get("httpStatusCode"));
						}
						if (responseJSON.has("errmsg")) {
							props.put("errmsg", responseJSON.get("errmsg"));
						}

					}
					request.removeAttribute("mw_response_context_data");
				} else {
					props.put("opstatus", 0);
				}

				// errstack is removed after it is copied, so it is reported only once per request.
				Object errStack = request.getAttribute("errstack");
				if (errStack != null) {
					props.put("errstack", errStack);
					request.removeAttribute("errstack");
				}

				String jsonString = request.getParameter("konyreportingparams");

				logger.debug("JSON Request param for cloud logging report : " + jsonString);

				// From here on, most event fields are copied as-is from the client-supplied
				// reporting JSON; a missing key is only noted in the log.
				if (StringUtils.isNotBlank(jsonString)) {
					JSONObject json = new JSONObject(jsonString);
					if (json != null) {

						if (json.has("aid")) {
							props.put("aid", json.get("aid"));

						} else {
							logger.debug("aid missing in service logging ");
						}
						if (json.has("aname")) {
							props.put("aname", json.get("aname"));

						} else {
							logger.debug("aname missing in service logging ");
						}
						if (json.has("chnl")) {
							props.put("chnl", json.get("chnl"));

						} else {
							logger.debug("chnl missing in service logging ");
						}
						if (json.has("did")) {
							props.put("did", json.get("did"));

						} else {
							logger.debug("did missing in service logging ");
						}

						if (json.has("atype")) {
							props.put("atype", json.get("atype"));

						} else {
							logger.debug("atype missing in service logging ");
						}

						if (json.has("plat")) {
							props.put("plat", json.get("plat"));

						} else {
							logger.debug("plat missing in service logging ");
						}

						// fid, and kuid further down, default to an empty string instead of being
						// left out.
						if (json.has("fid")) {
							props.put("fid", json.get("fid"));

						} else {
							props.put("fid", "");
						}
						// ts is the server's time when the event is built, not a value sent by the
						// client.
						props.put("ts", CloudUtils.getDateUTCString(new Date()));

						if (json.has("dm")) {
							props.put("dm", json.get("dm"));

						} else {
							logger.debug("dm missing in service logging ");
						}
						if (json.has("os")) {
							props.put("os", json.get("os"));

						} else {
							logger.debug("os missing in service logging ");
						}
						
						// The session id is resolved from the request and the reporting JSON
						// together; when the result is blank, the event is sent without sid.
						String sid = CloudUtils.getCloudSID(request, json);
						if(StringUtils.isNotBlank(sid)){
							props.put("sid", sid);
						}else{
							logger.error("sid missing in service logging ");
						}						


						if (json.has("kuid")) {
							props.put("kuid", json.get("kuid"));

						} else {
							props.put("kuid", "");
						}

						// The user-agent header takes precedence over the JSON ua. The JSON value
						// is cast to String for the length check, so a non-String ua throws and
						// the event is dropped.
						if (request.getHeader("user-agent") != null) {
							props.put("ua", request.getHeader("user-agent"));
						} else if (json.has("ua") && ((String) json.get("ua")).length() > 0) {
							props.put("ua", json.get("ua"));
						} else {
							logger.debug("ua missing in service logging ");
						}
						
						if(json.has("stype")) {
							props.put("stype", json.get("stype"));
						} else {
							logger.debug("stype missing in service logging ");						
						}

						if (json.has("aver")) {
							props.put("aver", json.get("aver"));

						} else {
							logger.info("aver missing in session tracking logging info");
						}

						// The SDK and app-identity keys below are optional and are added without
						// any log message when present.
						if (json.has("sdktype")) {
							props.put("sdktype", json.get("sdktype"));

						}

						if (json.has("sdkversion")) {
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
					// The raw reporting JSON and the built event are passed together, and this is
					// the only place the event leaves the method.
					queueService.pushEventsWithRequestMetrics(json, props);
				}
			}

		} catch (JSONException joex) {
			// A JSONException comes from malformed reporting, response or metrics JSON; the
			// catch-all below also covers failed casts on request attributes.
			logger.error("error while converting json request to JSON object " + joex);
		} catch (Exception e) {
			logger.error("ERROR : Can not generate metrics. Attribute values are missing", e);
		}
	}

	/**
	 * Records a thin-client request. Like logRichClientDetails, it logs to the queue first and
	 * stops there when S3 support is on. Otherwise it writes a Properties record in which most
	 * fields are skipped when their key is on the do-not-log list.
	 */
	@Override
	public void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis) {

		QueueService queueService = null;
		if (EnvironmentFactory.getEnvironment() != null) {
			queueService = EnvironmentFactory.getEnvironment().getQueueService();
		}

		/*
		 * Lets log for the cloud as well
		 */
		if (queueService != null) {
			logThinClientDetailsForCloud(request, timeTakenInMillis, queueService);
			/*
			 * With S3 support enabled, the queue is the only log target
			 */
			if (MiddlewareUtils.isAmazonS3Support()) {
				return;
			}
			/*
			 * Queue is available but S3 support is off, so lets go ahead and
			 * do normal logging as well
			 */
		}

		Properties props = new Properties();
		// Unlike the rich-client path, identifiers here are read from request attributes rather
		// than parameters, and each is cast to String.
		String appid = (String) request.getAttribute("appID");

		if (appid != null && (!MiddlewareValidationListener.getDoNotLogList().contains("appID"))) {
			props.put("appID", appid);
		}

		// A pageID attribute takes precedence, and serviceID is looked at only when pageID is
		// absent, so a record carries one or the other. If pageID is present but on the do-not-log
		// list, it is suppressed and serviceID is not used in its place.
		String formId = (String) request.getAttribute("pageID");
		if (formId != null) {

			if (!MiddlewareValidationListener.getDoNotLogList().contains("pageID")) {
				props.put("pageID", formId);
			}
		} else {
			String serviceId = (String) request.getAttribute("serviceID");
			if (serviceId != null && (!MiddlewareValidationListener.getDoNotLogList().contains("serviceID"))) {
				props.put("serviceID", serviceId);
			}
		}

		// The do-not-log entry checked is cacheid, while the key written to the record is
		// SESSIONID.
		String cacheId = (String) request.getAttribute("cacheid");

		if (cacheId != null && (!MiddlewareValidationListener.getDoNotLogList().contains("cacheid"))) {
			props.put("SESSIONID", request.getAttribute("cacheid"));
		}

		if (request.getHeader("referer") != null && (!MiddlewareValidationListener.getDoNotLogList().contains("referer"))) {
			props.put("referer", request.getHeader("referer"));
		}

		String xForwardedForIP = this.getXForwardedIP(request);
		if (xForwardedForIP != null) {
			props.put("X-Forwarded-For", xForwardedForIP);
		}
		if (request.getRemoteAddr() != null && (!MiddlewareValidationListener.getDoNotLogList().contains("REMOTEADDRESS"))) {
			props.put("REMOTEADDRESS", request.getRemoteAddr());
		}

		String deviceID = (String) request.getAttribute("deviceID");
		if (deviceID != null && (!MiddlewareValidationListener.getDoNotLogList().contains("deviceID"))) {
			props.put("deviceID", deviceID);
		}

		// This is the same subtraction as in the rich-client record, and again it is done only
		// when the attribute is a Long.
		Object o = request.getAttribute("serviceTimeInMillis");

		if (o != null && o instanceof Long) {

			long totalServiceTime = (Long) o;
			long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
			props.put("middlewareTimeInMillis", middlewareProcessingTime + "");
		}
		props.put("timeTakenInMillis", timeTakenInMillis + "");

		if (request.getAttribute("requestID") != null
				&& (!MiddlewareValidationListener.getDoNotLogList().contains("requestID"))) {
			props.put("requestID", request.getAttribute("requestID"));
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, "Interceptor generated Metrics");
			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		} catch (IOException e) {
			// Failures here are reported through MiddlewareUtils.maskTrace instead of the class
			// logger.
			MiddlewareUtils.maskTrace("Error ", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					MiddlewareUtils.maskTrace(ioe.getMessage(), ioe);
				}
			}
		}
	}

	/**
	 * Builds the JSON event for a thin-client request in the same way as logDetailsToQueue, with
	 * two differences. sid is first set from the cacheid attribute, and metrics is added only
	 * inside the reporting-parameter branch, which is also the only branch that pushes.
	 */
	@Override
	public void logThinClientDetailsForCloud(HttpServletRequest request, long timeTakenInMillis,
			QueueService queueService) {
		JSONObject props = null;

		try {

			if (request != null) {
				props = new JSONObject();
				
					if (EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()) != null) {
						props.put("kaid",
								EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
					}

					if (EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()) != null) {
						props.put("eid",
								EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()));
					}

					if (EnvironmentFactory.getConfigPropValue(
							AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name()) != null) {
						props.put("awsid", System.getProperty("AMAZON_ACCOUNT_ID"));
					}

					if (EnvironmentFactory.getConfigPropValue(
							AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name()) != null) {
						props.put("ebid", EnvironmentFactory.getConfigPropValue(
								AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name()));
					}
				
				if (request.getParameter("serviceID") != null) {
					props.put("svcid", request.getParameter("serviceID"));
				}
				if (request.getAttribute("requestID") != null) {
					props.put("rid", request.getAttribute("requestID"));
				}
				// This cacheid-based sid is replaced further down when getCloudSID returns a
				// non-blank value, and kept otherwise.
				if (request.getAttribute("cacheid") != null) {
					props.put("sid", String.valueOf(request.getAttribute("cacheid")));
				}
				
				props.put("tdur", timeTakenInMillis);

				// An absent duration counts as 0; a present one must be a Long, or the catch-all
				// drops the event.
				long serviceTime = 0l;
				if (request.getAttribute("serviceTimeInMillis") != null) {
					serviceTime = (long) request.getAttribute("serviceTimeInMillis");
				}
				props.put("exdur", serviceTime);

				long preProcessTime = 0;
				if (request.getAttribute("preProcessorDur") != null) {
					preProcessTime = (long) request.getAttribute("preProcessorDur");
				}
				long postprocessTime = 0;
				if (request.getAttribute("postProcessorDur") != null) {
					postprocessTime = (long) request.getAttribute("postProcessorDur");
				}
				props.put("postdur", postprocessTime);
				
				long prsprocessTime = 0;
				if (request.getAttribute("prsdur") != null) {
					prsprocessTime = (long) request.getAttribute("prsdur");
				}
				props.put("prsdur", prsprocessTime);
				
				long urlprocessTime = 0;
				if (request.getAttribute("urlProviderDur") != null) {
					urlprocessTime = (long) request.getAttribute("urlProviderDur");
				}
				// As in the rich-client event, URL-provider time is folded into predur before
				// predur is written.
				preProcessTime += urlprocessTime;
				props.put("predur", preProcessTime);
				// Example: tdur 400, exdur 250, predur 40, postdur 10 and prsdur 0 give 300
				// external time and idur 100.
				long totExtTime = serviceTime + preProcessTime + postprocessTime + prsprocessTime;
				
				props.put("idur", timeTakenInMillis - totExtTime);

				String xForwardedForIP = this.getXForwardedIP(request);
				if (xForwardedForIP != null) {
					props.put("rip", xForwardedForIP);
				} else if (request != null && request.getRemoteAddr() != null) {
					props.put("rip", request.getRemoteAddr());
				}
				// The context is read and then removed, as in logDetailsToQueue, so it is reported
				// only once; when there is no context, opstatus is set to 0.
				if (request.getAttribute("mw_response_context_data") != null) {
					String responseString = (String) request.getAttribute("mw_response_context_data");
					if (StringUtils.isNotBlank(responseString)) {
						JSONObject responseJSON = new JSONObject(responseString);
						if (responseJSON.has("opstatus")) {
							props.put("opstatus", responseJSON.get("opstatus"));
						}
						if (responseJSON.has("httpStatusCode")) {
							props.put("httpStatusCode", responseJSON.get("httpStatusCode"));
						}
						if (responseJSON.has("errmsg")) {
							props.put("errmsg", responseJSON.get("errmsg"));
						}
					}
					request.removeAttribute("mw_response_context_data");
				} else {
					props.put("opstatus", 0);
				}

				Object errStack = request.getAttribute("errstack");
				if (errStack != null) {
					props.put("errstack", errStack);
					request.removeAttribute("errstack");
				}
				String jsonString = request.getParameter("konyreportingparams");

				logger.debug("JSON Request param for cloud logging report : " + jsonString);

				// When the reporting parameters are blank or absent, nothing is pushed.
				if (StringUtils.isNotBlank(jsonString)) {
					JSONObject json = new JSONObject(jsonString);
					
					if (json != null) {

						if (json.has("aid")) {
							props.put("aid", json.get("aid"));

						} else {
							logger.debug("aid missing in service logging ");
						}
						if (json.has("aname")) {
							props.put("aname", json.get("aname"));

						} else {
							logger.debug("aname missing in service logging ");
						}
						if (json.has("chnl")) {
							props.put("chnl", json.get("chnl"));

						} else {
							logger.debug("chnl missing in service logging ");
						}
						if (json.has("did")) {
							props.put("did", json.get("did"));

						} else {
							logger.debug("did missing in service logging ");
						}

						if (json.has("atype")) {
							props.put("atype", json.get("atype"));

						} else {
							logger.debug("atype missing in service logging ");
						}

						if (json.has("plat")) {
							props.put("plat", json.get("plat"));

						} else {
							logger.debug("plat missing in service logging ");
						}

						if (json.has("fid")) {
							props.put("fid", json.get("fid"));

						} else {
							props.put("fid", "");
						}
						props.put("ts", CloudUtils.getDateUTCString(new Date()));

						if (json.has("dm")) {
							props.put("dm", json.get("dm"));

						} else {
							logger.debug("dm missing in service logging ");
						}
						if (json.has("os")) {
							props.put("os", json.get("os"));

						} else {
							logger.debug("os missing in service logging ");
						}

						// A non-blank result overrides the cacheid value set earlier; a blank
						// result leaves that earlier value in place.
						String sid = CloudUtils.getCloudSID(request, json);
						if(StringUtils.isNotBlank(sid)){
							props.put("sid", sid);
						}else{
							logger.error("sid missing in service logging ");
						}						

						if (json.has("kuid")) {
							props.put("kuid", json.get("kuid"));

						} else {
							props.put("kuid", "");
						}

						// The header is preferred over the JSON ua, and the JSON value must be a
						// String for the length check.
						if (request.getHeader("user-agent") != null) {
							props.put("ua", request.getHeader("user-agent"));
						} else if (json.has("ua") && ((String) json.get("ua")).length() > 0) {
							props.put("ua", json.get("ua"));
						} else {
							logger.debug("ua missing in service logging ");
						}
						
						if(json.has("stype")) {
							props.put("stype", json.get("stype"));
						} else {
							logger.debug("stype missing in service logging ");
						}

						if (json.has("aver")) {
							props.put("aver", json.get("aver"));

						} else {
							logger.info("aver missing in session tracking logging info");
						}
						if (json.has("sdktype")) {
							props.put("sdktype", json.get("sdktype"));

						}

						if (json.has("sdkversion")) {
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

						// metrics is filled here, after the client fields, and it is present in
						// every event that is pushed.
						if (request.getAttribute("customMetrics") != null) {
							KonyCustomMetrics customMetrics = (KonyCustomMetrics) request.getAttribute("customMetrics");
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
					// This is the only place the thin-client event leaves the method.
					queueService.pushEventsWithRequestMetrics(json, props);
				}
			}

		}catch (JSONException joex) {
			// Both catches only log, so a failure at any step means no event is pushed for this
			// request.
			logger.error("error while converting json request to JSON object " + joex);
		} catch (Exception e) {
			logger.error("ERROR : Can not generate metrics. Attribute values are missing", e);
		}

	}
}
