/*
 * Resolves a service's metadata for a call and raises request and response events for the topics
 * configured on that service. getServiceMetadata looks up the application in the tenant's app
 * cache, keyed by the app id and the API version header, and then takes the service by id. The
 * incoming and outgoing variants read a semicolon-separated topic list from that service's config
 * and pass it to raiseEvents, which builds and sends one EventData per topic. Incoming events
 * carry the input map as payload plus the object id; outgoing events carry the given value and a
 * null object id.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.events.impl.EventUtils;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ServiceRequestUtils {

	private static final Logger LOGGER = Logger.getLogger(ServiceRequestUtils.class);

	/**
	 * Prepares timer name using parameter values
	 * 
	 * @param appId
	 * @param serviceId
	 * @param serviceVersion
	 * @return
	 */
	public static String getTimerName(String appId, String serviceId, Object serviceVersion) {
		// Plain concatenation, so a null version is rendered as the text "null"; e.g. "a1", "s2",
		// 3 gives "a1-s2-3-custom".
		return appId + "-" + serviceId + "-" + serviceVersion + "-custom";
	}

	/**
	 * Handles exception. Adds error code and message to result object
	 * 
	 * @param dataControllerRequest
	 * @param ex
	 * @return
	 */
	public static Result handleException(final DataControllerRequest dataControllerRequest,
			final MiddlewareException ex) {
		// A Result already stored on the request under "ResultOnException" gets the error
		// attributes added to it, so values placed there earlier are kept; otherwise the errors go
		// on a new, empty Result.
		final Result result = dataControllerRequest.getAttribute(
				"ResultOnException") != null ? (Result) dataControllerRequest.getAttribute("ResultOnException")
						: new Result();
		ExceptionUtil.addErrorAttributes(result, ex);
		return result;
	}

	/**
	 * Utility method to return ServiceMetadata object for given inputMap and
	 * headerMap
	 * 
	 * @param inputMap
	 * @param headerMap
	 * @return serviceMetadata
	 * 
	 */
	public static ServiceMetadata getServiceMetadata(Map<String, Object> inputMap, Map<String, Object> headerMap,
	        TenantBean<AppCache> tenantBean) {
		// String.valueOf turns a missing key into the text "null" rather than null, so the lookup
		// goes ahead with that text.
		final String appId = String.valueOf(inputMap.get("appID"));
		final String serviceId = String.valueOf(inputMap.get("serviceID"));
		final Object serviceVersion = headerMap.get("X-Kony-API-Version");

		// The version header is turned into a string for the AppVersion key, so an absent header
		// becomes "null"; the cast expects the cache to hold ApplicationMetadata for this key.
		ApplicationMetadata applicationMeta = (ApplicationMetadata) tenantBean.getAppCache()
		        .getAppMetadata(new AppVersion(appId, String.valueOf(serviceVersion)));
		return applicationMeta.getServiceMetadata(serviceId);
	}

	/**
	 * Utility method to raise incoming events
	 * 
	 * @param inputMap
	 * @param headerMap
	 * @param attributesMap
	 * @param objectId
	 * 
	 */
	public static void raiseIncomingEvents(Map<String, Object> inputMap, Map<String, Object> headerMap,
	        Map<String, Object> attributesMap, Map<String, Object> session, String objectId,
	        TenantBean<AppCache> tenantBean, String authorizationToken) {

		ServiceMetadata serviceMetadata = getServiceMetadata(inputMap, headerMap, tenantBean);

		String requestEventTopics = serviceMetadata
				.getServiceConfigParamByParamName("request.event.topics");
		String[] topics = null;
		// A blank or missing setting leaves topics null, which raiseEvents treats as nothing to
		// raise; e.g. "orders;audit" yields two topics.
		if (StringUtils.isNotBlank(requestEventTopics)) {
			topics = requestEventTopics.split(";");
		}
		LOGGER.D().debugLog(Logger.T, "Raising Request events for configured topics: {}.", Arrays.toString(topics));

		// The input map is passed twice: once as the event payload and once as the source of the
		// app and service ids.
		raiseEvents(topics, inputMap, inputMap, headerMap, attributesMap, session, objectId, authorizationToken);

	}

	/**
	 * Utility method to raise outgoing events
	 * 
	 * @param inputValue
	 * @param headerMap
	 * @param attributesMap
	 * 
	 */
	public static void raiseOutgoingEvents(Map<String, Object> inputMap, Object inputValue,
	        Map<String, Object> headerMap, Map<String, Object> attributesMap, Map<String, Object> session,
	        TenantBean<AppCache> tenantBean, String authorizationToken) {
		ServiceMetadata serviceMetadata = getServiceMetadata(inputMap, headerMap, tenantBean);

		String responseEventTopics = serviceMetadata
				.getServiceConfigParamByParamName("response.event.topics");
		String[] topics = null;
		if (StringUtils.isNotBlank(responseEventTopics)) {
			topics = responseEventTopics.split(";");
		}
		LOGGER.D().debugLog(Logger.T, "Raising Response events for configured topics: {}.", Arrays.toString(topics));

		// No object id is passed for response events, unlike request events.
		raiseEvents(topics, inputValue, inputMap, headerMap, attributesMap, session, null, authorizationToken);

	}

	/**
	 * Utility method to raise events for configured topics.
	 * 
	 * @param topics
	 * @param data
	 * @param inputMap
	 * @param headerMap
	 * @param attributesMap
	 * @param objectId
	 */
	private static void raiseEvents(String[] topics, Object data, Map<String, Object> inputMap,
	        Map<String, Object> headerMap, Map<String, Object> attributesMap, Map<String, Object> session,
	        String objectId, String authorizationToken) {
		// Returns before any id lookups when no topics are configured.
		if (topics == null || topics.length == 0) {
			return;
		}
		String appId = String.valueOf(inputMap.get("appID"));
		String serviceId = String.valueOf(inputMap.get("serviceID"));
		Object serviceVersion = headerMap.get("X-Kony-API-Version");

		for (String topic : topics) {
			EventData eventData = new EventData(topic, data);
			// The app id is both the producer and the "serviceId" entry, while the service id goes
			// under "operationId".
			eventData.setProducer(appId);
			EventUtils.addInEventDataIfNotNull(eventData, "serviceId", appId);
			EventUtils.addInEventDataIfNotNull(eventData, "operationId", serviceId);
			EventUtils.addInEventDataIfNotNull(eventData, "objectId", objectId);
			EventUtils.addInEventDataIfNotNull(eventData, "serviceVersion", serviceVersion);
			EventUtils.addInEventDataIfNotNull(eventData, "headers",
			        headerMap != null ? Collections.unmodifiableMap(headerMap) : null);
			eventData.addAuthenticationToken(authorizationToken);
			eventData.addSessionData(Collections.unmodifiableMap(session));

			// The client UUID comes from the reporting params header, taken as a string, and the
			// token id comes from the gateway wrapper stored in the attributes under
			// "gatewaywrapperobject".
			EventUtils.addInEventDataIfNotNull(eventData, "clientUUID", WorkflowUtils
			        .getClientUUID(String.valueOf(headerMap.get("X-Kony-ReportingParams"))));
			EventUtils.addInEventDataIfNotNull(eventData, "tokenId",
			        WorkflowUtils.getUniqueIdFromAuthToken(
			                (MBAASGateWayWrapper) attributesMap.get("gatewaywrapperobject")));
			LOGGER.D().debugLog(Logger.T, "Event data for topic {} is {}.", topic, eventData.toJson());
			// Each topic is notified separately, in the order it appears in the config string.
			EventController.getInstance().getEventNotifier().notify(eventData);
		}

	}

	/**
	 * Only static helpers, so no instances are allowed.
	 */
	private ServiceRequestUtils() {
		// private constructor
	}
}
