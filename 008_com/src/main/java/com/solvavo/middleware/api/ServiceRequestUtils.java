/*
 * Static helpers for ServiceRequestImpl: building timer names, building an error Result, looking
 * up service metadata from the tenant's app cache, and publishing events. Event topics come from a
 * service's "request.event.topics" or "response.event.topics" config param as a
 * semicolon-separated list. For each topic one EventData is built, carrying identifiers, read-only
 * headers and session, the token and client ids, and is passed to the event controller's notifier.
 */
package com.solvavo.middleware.api;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.events.impl.EventUtils;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServiceRequestUtils {

	private static final Logger LOGGER = LogManager.getLogger(ServiceRequestUtils.class);

	/**
	 * Only static members; no instances.
	 */
	private ServiceRequestUtils() {
	}

	public static String getTimerName(final String appId, final String serviceId,
			final Object serviceVersion) {
		// For example, ("shop", "orders", "1.0") gives "shop-orders-1.0-custom"; a missing version
		// gives "shop-orders-null-custom".
		return appId + "-" + serviceId + "-" + serviceVersion + "-" + "custom";
	}

	public static com.solvavo.middleware.dataobject.Result handleException(DataControllerRequest dataControllerRequest,
			MiddlewareException e) {
		// Reuses a Result already stored under "ResultOnException" so partial output is kept;
		// otherwise it starts an empty one. In both cases the exception's error attributes are
		// added.
		com.solvavo.middleware.dataobject.Result result = dataControllerRequest
				.getAttribute("ResultOnException") != null
						? (com.solvavo.middleware.dataobject.Result) dataControllerRequest
								.getAttribute("ResultOnException")
						: new com.solvavo.middleware.dataobject.Result();
		ExceptionUtil.addErrorAttributes(result, e);
		return result;
	}
	
	/**
	 * Get ServiceMetadata
	 * @param tenantBean
	 * @return
	 */
	public static ServiceMetadata getServiceMetadata(final Map<String, Object> inputMap,
			final Map<String, Object> headerMap, final TenantBean<AppCache> tenantBean) {
		final String appId = String.valueOf(inputMap.get("appID"));
		final String serviceId = String.valueOf(inputMap.get("serviceID"));
		final Object serviceVersion = headerMap.get("X-Kony-API-Version");
		
		// Metadata is keyed by app id and the version as text, so a missing version header looks
		// up version "null".
		ApplicationMetadata applicationMeta = (ApplicationMetadata) tenantBean.getAppCache().getAppMetadata(new AppVersion(appId, String.valueOf(serviceVersion)));
		return applicationMeta.getServiceMetadata(serviceId);
	}

	public static void raiseIncomingEvents(Map<String, Object> inputMap, Map<String, Object> headerMap, 
			Map<String, Object> attributesMap, Map<String, Object> session, String objectId, TenantBean<AppCache> tenantBean, String authorizationToken) {
		ServiceMetadata serviceMetadata = getServiceMetadata(inputMap, headerMap, tenantBean);
		String requestEventTopics = serviceMetadata.getServiceConfigParamByParamName("request.event.topics");
		String[] topics = null;
		// A blank or absent param leaves topics null, and raiseEvents then publishes nothing.
		if(StringUtils.isNotBlank(requestEventTopics)) {
			// For example, "orders;audit" yields two topics and so two events.
			topics = requestEventTopics.split(";");
		}
		LOGGER.debug("Raising Request events for configured topics: {}.", Arrays.toString(topics));
		// Incoming events publish the input map itself as the event data and include the objectId.
		ServiceRequestUtils.raiseEvents(topics, inputMap, inputMap, headerMap, attributesMap, session, objectId, authorizationToken);
	}
	
	public static void raiseOutgoingEvents(Map<String, Object> inputMap, Object data, Map<String, Object> headerMap, 
			Map<String, Object> attributesMap, Map<String, Object> session, TenantBean<AppCache> tenantBean, String authorizationToken) {
		ServiceMetadata serviceMetadata = getServiceMetadata(inputMap, headerMap, tenantBean);
		final String reponseEventTopics = serviceMetadata.getServiceConfigParamByParamName("response.event.topics");
		String[] topics = null;
		if(StringUtils.isNotBlank(reponseEventTopics)) {
			topics = reponseEventTopics.split(";");
		}
		LOGGER.debug("Raising Response events for configured topics: {}.", Arrays.toString(topics));
		// Outgoing events publish the response and pass no objectId, so no "objectId" entry is
		// added.
		ServiceRequestUtils.raiseEvents(topics, data, inputMap, headerMap, attributesMap, session, null, authorizationToken);
	}

	/**
	 * Raise events from the given data for the given topics.
	 * 
	 * @param topics
	 * @param data
	 * @param inputMap
	 * @param headerMap
	 */
	private static void raiseEvents(String[] topics, Object data, Map<String, Object> inputMap,
			final Map<String, Object> headerMap, Map<String, Object> attributesMap, Map<String, Object> session, String objectId, String authorizationToken) {
		//If no topics configured return.
		if(topics == null || topics.length == 0) {
			return;
		}
		final String appId = String.valueOf(inputMap.get("appID"));
		final String serviceId = String.valueOf(inputMap.get("serviceID"));
		final Object serviceVersion = headerMap.get("X-Kony-API-Version");
		//Publish an event for each topic.
		for(String topic:topics) {
			EventData eventData = new EventData(topic, data);
			eventData.setProducer(appId);
			// The app id is stored under "serviceId" and the service id under "operationId",
			// matching the keys as written.
			EventUtils.addInEventDataIfNotNull(eventData, "serviceId", appId);
			EventUtils.addInEventDataIfNotNull(eventData, "operationId", serviceId);
			EventUtils.addInEventDataIfNotNull(eventData, "objectId", objectId);
			EventUtils.addInEventDataIfNotNull(eventData, "serviceVersion", serviceVersion);
			// Headers are wrapped read-only, so event consumers cannot change the caller's map.
			EventUtils.addInEventDataIfNotNull(eventData, "headers", headerMap!=null ? Collections.unmodifiableMap(headerMap) : null);
			eventData.addAuthenticationToken(authorizationToken);
			// The session is wrapped read-only; Collections.unmodifiableMap throws on a null map,
			// so a session map must be supplied.
			eventData.addSessionData(Collections.unmodifiableMap(session));
			// A missing reporting-params header is passed on as the text "null".
			EventUtils.addInEventDataIfNotNull(eventData, "clientUUID", WorkflowUtils.getClientUUID(String.valueOf(headerMap.get("X-Kony-ReportingParams"))));
			// The token id is taken from the gateway wrapper in the attributes, which may be
			// absent.
			EventUtils.addInEventDataIfNotNull(eventData, "tokenId", WorkflowUtils.getUniqueIdFromAuthToken((MBAASGateWayWrapper) attributesMap.get("gatewaywrapperobject")));
			LOGGER.debug("Event data for topic {} is {}.", topic, eventData.toJson());
			// Each topic's event is sent separately, one notify call per topic.
			EventController.getInstance().getEventNotifier().notify(eventData);
		}
	}
}
