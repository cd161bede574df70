/*
 * Builds one metrics record per request and emits it either as a Properties block written to the
 * log through logDetailsToLogDaemon or as a JSON event pushed to a QueueService through
 * logDetailsToQueue. The rich- and thin-client entry points push to the queue first whenever an
 * environment exists, then stop if S3 support is on, and otherwise build and log properties.
 * Subclasses supply session ids and the metrics class name. Values come from request parameters,
 * attributes and headers, RequestData custom params, tenant environment properties and a
 * MetricsBean. The queue path removes the response-context and errstack attributes after reading
 * them, so a second call for the same request no longer sees them.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses decide how a session id is found for each request type and which class name is
 * reported for web-filter records.
 */
public abstract class AbstractLogService implements ILogService {
	private static final Logger LOGGER = Logger.getLogger(AbstractLogService.class);

	protected abstract String getSessionId(HttpServletRequest servletRequest);

	protected abstract String getSessionId(DataControllerRequest dcRequest);

	protected abstract String getMetricsClassName();

	@Override
	public void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis) {

		if (request == null) {
			return;
		}

		Properties props = new Properties();
		String appId = getParamFromRequest(request, "appID");
		String serviceId = getParamFromRequest(request, "serviceID");
		copyIfNotNull("appID", appId, props);
		copyIfNotNull("serviceID", serviceId, props);
		copyIfNotNull("channel", request.getParameter("channel"), props);
		// The session may be null and is only consulted as a fallback source for deviceID below.
		Session session = request.getSession(false);

		HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
		copyIfNotNull("requestID", request.getAttribute("requestID"), props);

		// For the sms channel the session id is the cacheid attribute, and the subclass lookup is
		// skipped entirely.
		if ("sms".equals(request.getParameter("channel"))) {
			if (request.getAttribute("cacheid") != null) {
				props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
			}
		} else {
			copyIfNotNull("SESSIONID", getSessionId(request), props);
		}
		if (req != null) {
			copyIfNotNull("useragent", req.getHeader("user-agent"), props);
			copyIfNotNull("REMOTEADDRESS", req.getRemoteAddr(), props);
			// A deviceID attribute on the servlet request wins over the session; the session value
			// is cast to Integer and stored as its decimal string.
			if (req.getAttribute("deviceID") != null) {
				
				props.put("deviceID", req.getAttribute("deviceID"));
			} else if (session != null) {
				
				Integer deviceID = (Integer) session.getAttribute("deviceID");
				if (deviceID != null) {
					props.put("deviceID", String.valueOf(deviceID));
				}
			}
		}

		props.put("methodName", "execute");
		props.put("className", metricsClassType);
		props.put("typeDef", "CONNECTOR");
		props.put("timeTakenInMillis", timeTakenInMillis + "");
		logDetailsToLogDaemon(props);
	}

	/**
	 * Returns the request parameter when it is not blank; otherwise the RequestData custom param
	 * of the same key, if present. For example, appID="" with custom param A1 gives "A1"; with no
	 * RequestData the blank or null parameter is returned unchanged.
	 */
	private String getParamFromRequest(DataControllerRequest request, String key) {
		String paramValue = request.getParameter(key);
		if (StringUtils.isNotBlank(paramValue)) {
			LOGGER.debug("Reading " + key + " from request: " + paramValue);
		} else if (request.getAttribute("requestdata") != null) {
			RequestData requestData = (RequestData) request.getAttribute("requestdata");
			if (requestData.getCustomParam(key) != null) {
				paramValue = requestData.getCustomParam(key).toString();
				LOGGER.debug("Reading " + key + " from requestData: " + paramValue);
			}
		}
		return paramValue;
	}

	/**
	 * Same lookup order as the DataControllerRequest overload, applied to a servlet request.
	 */
	private String getParamFromRequest(HttpServletRequest request, String key) {
		String paramValue = request.getParameter(key);
		if (StringUtils.isNotBlank(paramValue)) {
			LOGGER.debug("Reading " + key + " from request: " + paramValue);
		} else if (request.getAttribute("requestdata") != null) {
			RequestData requestData = (RequestData) request.getAttribute("requestdata");
			if (requestData.getCustomParam(key) != null) {
				paramValue = requestData.getCustomParam(key).toString();
				LOGGER.debug("Reading " + key + " from requestData: " + paramValue);
			}
		}
		return paramValue;
	}

	@Override
	public void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis) {
		LOGGER.debug("******************executing logRichClientDetails method ********************");
		// The queue push does not depend on the S3 flag; only the log write is skipped when S3
		// support is on.
		if (EnvironmentFactory.getEnvironment() != null) {
			logDetailsToQueue(request, timeTakenInMillis, EnvironmentFactory.getEnvironment().getQueueService());
		}
		if (MiddlewareUtils.isAmazonS3Support()) {
			return;
		}
		Properties props = getRichClientProperties(request, timeTakenInMillis);
		logDetailsToLogDaemon(props);
	}

	/**
	 * Builds a WEBFILTER record with methodName doFilter; absent values are simply left out, and
	 * timeTakenInMillis is always set.
	 */
	public Properties getRichClientProperties(HttpServletRequest request, long timeTakenInMillis) {
		Properties props = new Properties();
		String appId = getParamFromRequest(request, "appID");
		String serviceId = getParamFromRequest(request, "serviceID");
		copyIfNotNull("appID", appId, props);
		copyIfNotNull("serviceID", serviceId, props);
		copyIfNotNull("SESSIONID", getSessionId(request), props);
		copyIfNotNull("requestID", request.getAttribute("requestID"), props);
		if (request.getHeader("user-agent") != null) {
			props.put("useragent", request.getHeader("user-agent"));
		}
		copyIfNotNull("channel", request.getParameter("channel"), props);
		copyIfNotNull("X-Forwarded-For", getXForwardedIP(request), props);
		copyIfNotNull("REMOTEADDRESS", request.getRemoteAddr(), props);
		copyIfNotNull("deviceID", request.getAttribute("deviceID"), props);
		copyServiceTime(request, props, timeTakenInMillis);
		props.put("methodName", "doFilter");
		props.put("className", getMetricsClassName());
		props.put("typeDef", "WEBFILTER");

		return props;
	}

	@Override
	public void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis) {
		if (EnvironmentFactory.getEnvironment() != null) {
			logDetailsToQueue(request, timeTakenInMillis, EnvironmentFactory.getEnvironment().getQueueService());
		}
		if (MiddlewareUtils.isAmazonS3Support()) {
			return;
		}
		Properties props = getThinClientProperties(request, timeTakenInMillis);
		logDetailsToLogDaemon(props);
	}

	/**
	 * Thin-client values come from request attributes rather than parameters, and no methodName,
	 * className or typeDef keys are added.
	 */
	public Properties getThinClientProperties(HttpServletRequest request, long timeTakenInMillis) {
		Properties props = new Properties();

		copyIfNotNull("appID", request.getAttribute("appID"), props);
		copyIfNotNull("pageID", request.getAttribute("pageID"), props);
		copyIfNotNull("serviceID", request.getAttribute("serviceID"), props);

		if (request.getAttribute("cacheid") != null) {
			// The cacheid attribute object is stored as is, without conversion to a string.
			props.put("SESSIONID", request.getAttribute("cacheid"));
		}

		copyIfNotNull("referer", request.getHeader("referer"), props);
		copyIfNotNull("X-Forwarded-For", getXForwardedIP(request), props);
		copyIfNotNull("REMOTEADDRESS", request.getRemoteAddr(), props);
		copyIfNotNull("deviceID", request.getAttribute("deviceID"), props);
		copyIfNotNull("requestID", request.getAttribute("requestID"), props);
		copyServiceTime(request, props, timeTakenInMillis);

		return props;
	}

	@Override
	public void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {

		if (request == null) {
			return;
		}
		TenantBean tenantBean = (TenantBean) request.getAttribute("tenantBean");

		try {

			MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
			JSONObject props = new JSONObject();
			// Always writes kaid, eid, awsid and ebid, using an empty string for any value the
			// tenant lacks.
			copyAWSEnvironmentValues(props, tenantBean);
			String serviceId = getParamFromRequest(request, "serviceID");
			putIfNotNull("svcid", serviceId, props);
			putIfNotNull("rid", request.getAttribute("requestID"), props);

			RequestData requestData = (RequestData) request.getAttribute("requestdata");
			putIfNotNull("svcgroup", requestData.getAppId(), props);
			if (requestData.getServiceMetadata() != null) {
				putIfNotNull("oname", requestData.getServiceMetadata().getObjectId(), props);
			}
			putIfNotNull("omethod", requestData.getRequestedMethod(), props);
			putIfNotNull("svcver", request.getAttribute("svcver"), props);

			// rver is always present and is empty when the API version header is absent.
			if (request.getHeader("X-Kony-API-Version") != null) {
				props.put("rver", request.getHeader("X-Kony-API-Version"));
			} else {
				props.put("rver", "");
			}

			// Defaults to an empty array; non-blank custom metrics text replaces it, and
			// unparseable text raises JSONException, which aborts the whole push.
			props.put("metrics", new JSONArray());

			if (request.getAttribute("customMetrics") != null) {
				KonyCustomMetrics customMetrics = (KonyCustomMetrics) request.getAttribute("customMetrics");
				if (customMetrics != null) {
					String metricsStr = customMetrics.getCustomMetricsJSON();
					if (StringUtils.isNotBlank(metricsStr)) {
						JSONArray metricsObj = new JSONArray(metricsStr);
						props.put("metrics", metricsObj);
					}
				}
			}
			// Durations split tdur into parts. Example: tdur 500, exdur 200, preProcessor 30 plus
			// urlProvider 20 gives predur 50, postdur 40, prsdur 10; these sum to 300, so idur is
			// 200. If the parts exceed tdur, idur is clamped to 0.
			if (metricsBean != null) {
				setServiceTypeAndConnectorType(props, requestData, request, metricsBean);
				putIfNotNull("reqmapdur", metricsBean.getDuration("reqmapdur"), props);
				putIfNotNull("respmapdur", metricsBean.getDuration("respmapdur"), props);
				props.put("tdur", timeTakenInMillis);
				long serviceTime = metricsBean.getDuration("serviceTimeInMillis");
				props.put("exdur", serviceTime);
				long preProcessTime = metricsBean.getDuration("preProcessorDur");
				long postprocessTime = metricsBean.getDuration("postProcessorDur");
				props.put("postdur", postprocessTime);
				long prsprocessTime = metricsBean.getDuration("prsdur");
				props.put("prsdur", prsprocessTime);
				long urlprocessTime = metricsBean.getDuration("urlProviderDur");
				preProcessTime += urlprocessTime;
				props.put("predur", preProcessTime);
				long totExtTime = serviceTime + preProcessTime + postprocessTime + prsprocessTime;
				long intDur = ((timeTakenInMillis - totExtTime) < 0 ? 0 : (timeTakenInMillis - totExtTime));
				props.put("idur", intDur);
			} else {
				LOGGER.error("metrics bean is null , so unable to log duration data to metrics");
			}

			// rip prefers the first X-Forwarded-For address over the socket's remote address.
			String xForwardedForIP = getXForwardedIP(request);
			if (xForwardedForIP != null) {
				props.put("rip", xForwardedForIP);
			} else if (request.getRemoteAddr() != null) {
				props.put("rip", request.getRemoteAddr());
			}

			// opstatus and httpStatusCode become 0 when absent or non-numeric; errmsg is copied
			// only if present.
			if (request.getAttribute("mw_response_context_data") != null) {

				String responseString = (String) request.getAttribute("mw_response_context_data");

				if (StringUtils.isNotBlank(responseString)) {
					JSONObject responseJSON = new JSONObject(responseString);
					copyLongValueIfPresentElseSet0(responseJSON, props, "opstatus");
					copyLongValueIfPresentElseSet0(responseJSON, props, "httpStatusCode");
					copyValueIfPresent("errmsg", responseJSON, props);

				}

				// Removed so a later metrics call on the same request does not report this
				// response again.
				request.removeAttribute("mw_response_context_data");
			} else {
				// Without response context only opstatus is set; httpStatusCode and errmsg are
				// left out.
				props.put("opstatus", 0);
			}

			final Object errStack = request.getAttribute("errstack");

			if (errStack != null) {
				props.put("errstack", errStack);
				request.removeAttribute("errstack");
			}

			// Reporting params
			final String jsonString = MiddlewareUtils.getReportingParams(request, false);

			// Nothing is pushed without reporting params; the props built above are then
			// discarded.
			if (StringUtils.isNotBlank(jsonString)) {
				LOGGER.debug("Found reporting params json : " + jsonString);
				JSONObject json = new JSONObject(jsonString);

				copyReportingParams(request, json, props);
				queueService.pushEventsWithRequestMetrics(json, props);
			} else {
				LOGGER.info("reporting params not found in the service request");
			}

		} catch (JSONException joex) {
			LOGGER.error("error while converting json request to JSON object ", joex);
		} catch (Exception e) {
			LOGGER.error("ERROR : Can not generate metrics. Attribute values are missing", e);
		}
	}

	/**
	 * Writes 0 first, so a failed parse leaves 0 in place. For example, "200" stores 200L, while
	 * "abc" logs an error and keeps 0.
	 */
	private void copyLongValueIfPresentElseSet0(JSONObject src, JSONObject dest, String key) {
		dest.put(key, 0);
		if (src.has(key)) {
			try {
				dest.put(key, Long.parseLong(src.get(key).toString()));
			} catch (NumberFormatException e) {
				LOGGER.error("Invalid " + key + " value found in response", e);
			}
		}

	}

	@Override
	public void logThinClientDetailsForCloud(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {
		// Uses the queue service passed in instead of the one from EnvironmentFactory.
		logDetailsToQueue(request, timeTakenInMillis, queueService);
	}

	/**
	 * Properties.store writes a header comment line, a timestamp comment line and escaped
	 * key=value lines; that text is logged at INFO using the platform default charset.
	 */
	protected void logDetailsToLogDaemon(Properties props) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			props.store(out, "Interceptor generated Metrics");

			String metrics = new String(out.toByteArray());
			LOGGER.info(metrics);
		} catch (IOException e) {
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
	 * The boolean result tells whether the key was written; the callers shown ignore it.
	 */
	private static boolean putIfNotNull(String key, Object srcValue, JSONObject dest) {

		if (srcValue != null) {
			dest.put(key, srcValue);
			return true;
		}
		return false;
	}

	public static String getXForwardedIP(HttpServletRequest request) {

		String xff = request.getHeader("X-Forwarded-For");

		if (xff != null) {
			// Input is a comma separated string. First item is expected to be
			// the IP address of the client connected through proxy
			return xff.split("[\\s,]+")[0];
		}

		return null;
	}

	/**
	 * middlewareTimeInMillis is set only when the attribute is a Long. For example, 500 total
	 * minus 350 service time gives 150; the result can go negative if the service time exceeds the
	 * total.
	 */
	private static void copyServiceTime(HttpServletRequest request, Properties props, long timeTakenInMillis) {
		Object o = request.getAttribute("serviceTimeInMillis");

		if (o instanceof Long) {
			long totalServiceTime = ((Long) o).longValue();

			long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
			props.put("middlewareTimeInMillis", middlewareProcessingTime + "");
		}

		props.put("timeTakenInMillis", timeTakenInMillis + "");

	}

	/**
	 * Maps tenant environment keys to short event keys; each of the four always ends up present.
	 */
	private void copyAWSEnvironmentValues(JSONObject props, TenantBean tenantBean) {
		copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name(), "kaid", props);
		copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name(), "eid", props);
		copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name(), "awsid", props);
		copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name(), "ebid", props);
	}

	/**
	 * Copies client reporting fields into the event. fid and kuid default to empty strings, ts is
	 * the current UTC time, and sid is omitted when CloudUtils returns a blank value.
	 */
	private static void copyReportingParams(HttpServletRequest request, JSONObject src, JSONObject dest) {
		copyValueIfPresent("aid", src, dest, true);

		copyValueIfPresent("aname", src, dest, true);

		copyValueIfPresent("chnl", src, dest, true);

		copyValueIfPresent("did", src, dest, true);

		copyValueIfPresent("atype", src, dest, true);

		copyValueIfPresent("plat", src, dest, true);
		
		copyValueIfPresent("xmode", src, dest, true);

		// Pre-filling with "" means the key is present even when src lacks it.
		dest.put("fid", "");
		copyValueIfPresent("fid", src, dest);
		dest.put("ts", CloudUtils.getDateUTCString(new Date()));
		copyValueIfPresent("dm", src, dest, true);

		copyValueIfPresent("os", src, dest, true);

		String sid = CloudUtils.getCloudSID(request, src);
		if (StringUtils.isNotBlank(sid)) {
			dest.put("sid", sid);
		} else {
			LOGGER.error("sid missing in service logging ");
		}

		dest.put("kuid", "");
		copyValueIfPresent("kuid", src, dest);

		// A non-empty ua in the reporting params wins; otherwise the user-agent header is used,
		// and if both are missing ua is left out.
		if (src.has("ua") && src.getString("ua").length() > 0) {
			dest.put("ua", src.get("ua"));
		} else if (request.getHeader("user-agent") != null) {
			dest.put("ua", request.getHeader("user-agent"));
		} else {
			LOGGER.debug("ua missing in service logging ");
		}

		copyValueIfPresent("stype", src, dest, true);

		copyValueIfPresent("aver", src, dest, true);
		
		copyValueIfPresent("sdktype", src, dest);
		
		copyValueIfPresent("sdkversion", src, dest);

		copyValueIfPresent("mfaid", src, dest);

		copyValueIfPresent("mfbaseid", src, dest);
		
		copyValueIfPresent("mfaname", src, dest);
	}

	/**
	 * Reads a tenant environment property by srcKey and stores it under destKey, using "" when it
	 * is missing.
	 */
	private static void copyEnvironmentValueIfPresentElseSetEmpty(TenantBean tenantBean, String srcKey, String destKey, JSONObject dest) {
		String value = tenantBean.getEnvProperty(srcKey);
		if (value != null) {
			dest.put(destKey, value);
		} else {
			dest.put(destKey, "");
			LOGGER.debug(destKey + " is missing");
		}
	}

	private static void copyIfNotNull(String key, Object srcValue, Properties dest) {
		if (srcValue != null) {
			dest.put(key, srcValue);
		}
	}

	private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest) {
		copyValueIfPresent(key, src, dest, false);
	}

	/**
	 * Overwrites any existing dest value; a missing key is only logged at debug level when
	 * logOnMissing is set.
	 */
	private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest, boolean logOnMissing) {
		if (src.has(key)) {
			dest.put(key, src.get(key));
		} else if (logOnMissing) {
			LOGGER.debug(key + " is missing");
		}
	}

	/**
	 * Does nothing when the request has no service metadata. svctype comes from the MetricsBean
	 * param only when it is not blank.
	 */
	public static void setServiceTypeAndConnectorType(JSONObject props,RequestData requestData, HttpServletRequest request,MetricsBean metricsBean) {

		ServiceMetadata serviceMetadata = requestData.getServiceMetadata();
		if (serviceMetadata != null) {
			String conType = serviceMetadata.getService().getServiceType();

			if (StringUtils.isNotBlank(metricsBean.getParam("svctype"))) {
				props.put("svctype",metricsBean.getParam("svctype"));
			}

			// The service type string must match a CONNECTOR_TYPE_ENUM constant. An unknown value
			// throws IllegalArgumentException, which logDetailsToQueue's generic catch absorbs, so
			// the whole event is lost.
			switch (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.valueOf(conType)) {
			case dataAdapterConnector:
				// Data adapters report a short adapter name taken from the contype param; a blank
				// result leaves contype unset.
				String daShortName = getDAShortName(metricsBean.getParam("contype"));
				if (StringUtils.isNotBlank(daShortName)) {
					props.put("contype", daShortName);

				}
				break;
			default:
				props.put("contype", MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.valueOf(conType).getShortName());
				break;
			}
		} else {
			LOGGER.error("svctype and contype will not be sent to metrics as service metadata will be null");
		}
	}

	/**
	 * Walks every DATAADAPTER_NAMES constant and replaces the value with that constant's name when
	 * the constant lists it; later constants check the already replaced value. Returns the input
	 * unchanged when nothing matches, or when it is blank.
	 */
	private static String getDAShortName(String attribute) {
		if (StringUtils.isNotBlank(attribute)) {
			for (DATAADAPTER_NAMES dataAdapter : DATAADAPTER_NAMES.values()) {
				String[] adapterNames = dataAdapter.getAdapterNames();
				attribute = (Arrays.asList(adapterNames).contains(attribute)) ? dataAdapter.name() : attribute;
			}
		}
		return attribute;
	}
}
