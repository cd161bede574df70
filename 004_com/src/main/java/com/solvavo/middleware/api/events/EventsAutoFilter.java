/*
 * Servlet filter that raises events around a service call, based on the operation's
 * "request.event.topics" and "response.event.topics" config parameters. Before the chain runs, one
 * "-Pre" event per request topic is sent, carrying the logged request body. After the chain,
 * inside a finally block, one "-Post" event per response topic is sent, carrying the logged
 * response body as a JSON string. Each event is enriched from the RequestContext, the gateway's
 * auth token and the HTTP session attributes. It is then passed to the notifier of the
 * EventController singleton. A tracing span covers the whole call and is stopped in the finally
 * block.
 */
package com.solvavo.middleware.api.events;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.ServicesManagerHelper;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.events.impl.EventUtils;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.RequestUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * This concrete class is an auto filter for raising events.
 * It raises pre service event with data = request payload and post service event with data = response payload
 * 
 * To enable a particular operation to raise events, set below service config parameters for the operation.
 * 
 * request.event.topics = Semicolon separated list of event names,
 *      For each event name listed above, a pre service event would be raised, with same name of event.
 * response.event.topics = Semicolon separated list of event names,
 *      For each event name listed above, a post service event would be raised, with same name of event.
 */
@IntegrationCustomFilter(filterOrder = 60, servletNames = { "MWServlet", "AppServices" }, defaultFilter = true)
public class EventsAutoFilter extends AbstractFilter {

    private static final Logger LOGGER = Logger.getLogger(EventsAutoFilter.class);

    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception {
        Optional<TemnSpan> span = Tracer.createSpan(EventsAutoFilter.class, "doFilterCore");
        LOGGER.D().debugLog(Logger.T, "Executing EventsAutoFilter.");
        // Requires the "requestcontext" attribute. If it is missing, the next line fails with a
        // NullPointerException before the chain is invoked.
        RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
        ApplicationMetadata applicationMetadata = (ApplicationMetadata) requestContext.getAppCache().getAppMetadata(requestContext.getAppVersion());
        ServiceMetadata serviceMetadata = applicationMetadata.getServiceMetadata(requestContext.getServiceId());
        String requestEventTopics = null;
        String responseEventTopics = null;
        // If no service metadata exists, both topic strings stay null, so no events are raised and
        // only the chain runs.
        if (serviceMetadata != null) {
            requestEventTopics = serviceMetadata.getServiceConfigParamByParamName("request.event.topics");
            responseEventTopics = serviceMetadata.getServiceConfigParamByParamName("response.event.topics");
        }

        if (StringUtils.isNotBlank(requestEventTopics)) {
            LOGGER.D().debugLog(Logger.T, "Request event topics configured are: {}.", requestEventTopics);
            // The request log bean is read only when request topics exist, so requests without
            // them don't need a "DeviceReqLogBean".
            DeviceRequestData deviceRequestData = (DeviceRequestData) request.getAttribute("DeviceReqLogBean");
            // A parsed body map is preferred and wrapped read-only. Otherwise the JSON form of the
            // body is sent as is.
            Object data = deviceRequestData.getBody() != null ? Collections.unmodifiableMap(deviceRequestData.getBody()) : deviceRequestData.getBodyAsJson();
            notifyEvents(request, requestContext, requestEventTopics, data, "-Pre",
                    deviceRequestData.getRequestUrl(), deviceRequestData.getHeaders(), deviceRequestData.getQueryParams());
        }

        try {
            // Post events are raised in finally, so they still fire when a later filter or the
            // servlet throws. The response bean is then read in whatever state that failure left
            // it.
            chain.doFilter(request, response);
        } finally {
            if (StringUtils.isNotBlank(responseEventTopics)) {
                LOGGER.D().debugLog(Logger.T, "Response event topics configured are: {}.", responseEventTopics);
                DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
                // Unlike the pre event, the post event carries the response JSON as a string and
                // has no request URL or query parameters.
                notifyEvents(request, requestContext, responseEventTopics, deviceResponseData.getBodyAsJson().toString(), "-Post",
                        null, deviceResponseData.getHeaders(), null);
            }
            Tracer.stopSpan(span);
        }
    }

    private void notifyEvents(HttpServletRequest request, RequestContext requestContext, String eventTopics, Object data, String eventTypeSuffix, String requestUrl, Map<String, String> headerMap,
            Map<String, String> queryMap) throws MiddlewareException {
        LOGGER.D().debugLog(Logger.T, "Notifying events for topics {} with data {}", eventTopics, data);
        ServicesManager servicesManager = ServicesManagerHelper.getServicesManager(request);
        // One event is made per semicolon-separated topic, each with the same payload.
        // String.split drops trailing empty segments, so "a;b;" gives two events.
        for (String topic : eventTopics.split(";")) {
            EventData eventData = new EventData(topic, data, servicesManager);
            eventData.setProducer(requestContext.getServiceId());
            // The type joins the service category and the suffix. For example, a category "X"
            // gives "X-Pre" before the call and "X-Post" after it.
            eventData.setType(requestContext.getServiceCategoryForEvents() + eventTypeSuffix);
            // Note the key mapping: "serviceId" holds the app id, while "operationId" holds the
            // request's service id, which is also the producer.
            EventUtils.addInEventDataIfNotNull(eventData, "serviceId", requestContext.getAppId());
            EventUtils.addInEventDataIfNotNull(eventData, "operationId", requestContext.getServiceId());
            EventUtils.addInEventDataIfNotNull(eventData, "objectId", requestContext.getObjectId());
            EventUtils.addInEventDataIfNotNull(eventData, "serviceVersion", requestContext.getApiVersion());
            EventUtils.addInEventDataIfNotNull(eventData, "requestUrl", requestUrl);
            // Headers and query parameters are wrapped as read-only views, so listeners can't
            // change the maps through the event. A null map leaves the key out.
            EventUtils.addInEventDataIfNotNull(eventData, "headers", getUnmodifiableMapIfNotNull(headerMap));
            EventUtils.addInEventDataIfNotNull(eventData, "queryParams", getUnmodifiableMapIfNotNull(queryMap));
            addIdentityScope(eventData, requestContext);
            addSessionScope(eventData, request);
            EventUtils.addInEventDataIfNotNull(eventData, "clientUUID", requestContext.getClientUUID());
            EventUtils.addInEventDataIfNotNull(eventData, "tokenId", requestContext.getTokenId());

            LOGGER.D().debugLog(Logger.T, "Event data for topic {} is {}.", topic, eventData.toJson());
            EventController.getInstance().getEventNotifier().notify(eventData);
        }
    }

    private void addIdentityScope(EventData eventData, RequestContext requestContext) {
        MBAASGateWayWrapper gatewayWrapper = requestContext.getGateWayWrapper();
        // The token is added only when a gateway wrapper exists and its auth token is not blank.
        if (gatewayWrapper != null && StringUtils.isNotBlank(gatewayWrapper.getAuthToken())) {
            eventData.addAuthenticationToken(gatewayWrapper.getAuthToken());
        }
    }

    private void addSessionScope(EventData eventData, HttpServletRequest request) {
        // Passing false avoids creating an HTTP session just to raise an event. Requests without a
        // session get no session data.
        HttpSession session = request.getSession(false);
        if (session != null) {
            // Every session attribute is copied into a new map keyed by attribute name. That map
            // is then exposed read-only.
            Map<String, Object> sessionMap = Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
            eventData.addSessionData(Collections.unmodifiableMap(sessionMap));
        }
    }

    private Map<String, String> getUnmodifiableMapIfNotNull(Map<String, String> map) {
        return map != null ? Collections.unmodifiableMap(map) : null;
    }
}
