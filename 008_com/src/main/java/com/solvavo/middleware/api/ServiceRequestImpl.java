/*
 * Runs one service call through the data controller and returns its output as a JSON string, a
 * buffered HTTP entity, a value parsed from that entity, a Result, or through a callback. Callers
 * first fill the input, header, attribute and session maps and the token, cache director and
 * transaction info through the setters. Each invocation then builds a data controller request,
 * copies the session map into it, and starts a service timer that a finally block always closes.
 * The string and Result paths can also publish incoming and outgoing events through
 * ServiceRequestUtils.
 */
package com.solvavo.middleware.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.common.util.OnlineResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ResponseFormatterPropertiesContainter;
import com.solvavo.middleware.appservices.common.util.SimpleResponseFormatter;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.IdentityUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;

public class ServiceRequestImpl implements ServiceRequest  {
	/**
	 * Request parameters, including the "appID" and "serviceID" keys that every invocation reads
	 * to name the service and its timer.
	 */
	private Map<String, Object> inputMap = new HashMap<>();
	/**
	 * Request headers, including the API-version header read as the service version;
	 * addGatewayObjToDCRequest also writes the authorization token into this map.
	 */
	private Map<String, Object> headerMap = new HashMap<>();
	/**
	 * Attributes handed to the invoked service through a RequestAttributesHolder. It also carries
	 * the response-formatting and event flags, and an optional gateway wrapper under
	 * "gatewaywrapperobject".
	 */
	private Map<String, Object> attributesMap = new HashMap<>();
	private final TenantBean<AppCache> tenantBean;
	/**
	 * The caller's own request, if any. It supplies cookies and is the source that the Result path
	 * clones. On failure it receives the error output, and prepareObjectServiceResponse creates
	 * and stores one here when it is absent.
	 */
	private DataControllerRequest dcrRequest;
	private DataControllerResponse dcrResponse;

	private String operation;
	private Map<String, Object> session;
	/**
	 * Holds the response captured by the callback in invokeService(Boolean), so that method can
	 * read the output attribute after the call returns.
	 */
	private DataControllerResponse responseDCR;
	private CacheDirector cacheDirector;
	private String authorizationToken;
	private String requestId;
	private String parentServiceName;

	/**
	 * When non-null, enables object-service formatting in invokeServiceAndGetJson and is passed
	 * into incoming event data.
	 */
	private String objectId;

	private TransactionInfo dbTransactionInfo;

	public ServiceRequestImpl(final TenantBean<AppCache> tenantBean) {
		this.tenantBean = tenantBean;
	}

	public Map<String, Object> getInputMap() {
		return inputMap;
	}

	public void setInputMap(Map<String, Object> inputMap) {
		this.inputMap = inputMap;
	}

	public Map<String, Object> getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(Map<String, Object> headerMap) {
		this.headerMap = headerMap;
	}

	public Map<String, Object> getAttributesMap() {
		return attributesMap;
	}

	public void setAttributesMap(Map<String, Object> attributesMap) {
		this.attributesMap = attributesMap;
	}

	public DataControllerRequest getDCRequest() {
		return dcrRequest;
	}

	public void setDcrRequest(DataControllerRequest dcrRequest) {
		this.dcrRequest = dcrRequest;
	}

	public DataControllerResponse getDcrResponse() {
		return dcrResponse;
	}

	public void setDcrResponse(final DataControllerResponse response) {
		this.dcrResponse = response;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(final String operation) {
		this.operation = operation;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(final String requestId) {
		this.requestId = requestId;
	}

	public CacheDirector getCacheDirector() {
		return cacheDirector;
	}

	public void setCacheDirector(final CacheDirector cacheDirector) {
		this.cacheDirector = cacheDirector;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(final String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public String getParentServiceName() {
		return parentServiceName;
	}

	void setParentServiceName(String parentServiceName) {
		this.parentServiceName = parentServiceName;
	}

	void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String invokeServiceAndGetJson() throws MiddlewareException {
		// A missing attribute counts as false; a present value must be a Boolean, or the cast
		// throws.
		boolean isFormattingRequired = (Boolean) attributesMap.getOrDefault("KONY_SERVER_INTERNAL_APPLY_RESPONSE_FORMATTING", false);
		//Raise/publish incoming events for the serice being invoked
		boolean raiseEvent = (Boolean) attributesMap.getOrDefault("RAISE_EVENT_WITH_SERVICE_INVOCATION", false);
		// The event flag is removed before the attributes holder is built, so it is not handed to
		// the invoked service. A repeat call on this object raises no events unless the flag is
		// set again.
		attributesMap.remove("RAISE_EVENT_WITH_SERVICE_INVOCATION");
		raiseIncomingEvents(raiseEvent);
		
		// Formatting needs both an objectId and the flag; otherwise the raw "chunkedresults_json"
		// attribute of the response is returned as a String.
		String responseJson = (objectId != null && isFormattingRequired) ?
				prepareObjectServiceResponse(invokeService(false)) : (String) invokeService(false);
		
		//Raise/publish outgoing events for the serice being invoked
		if(raiseEvent) {
			// Outgoing events carry the final string, which is the formatted one when formatting
			// ran.
			ServiceRequestUtils.raiseOutgoingEvents(inputMap, responseJson, headerMap, attributesMap, session, tenantBean, authorizationToken);
		}
		return responseJson;
	}

	public BufferedHttpEntity invokePassThroughServiceAndGetEntity() throws MiddlewareException {
		// Pass-through mode returns the "chunkedresults_json" response attribute unchanged, typed
		// here as a buffered entity.
		return invokeService(true);
	}
	
	public <R> R invokePassThroughServiceAndGetEntity(Function<InputStream, R> typeParser) throws MiddlewareException {
		try {
			// The stream parser takes the entity and the UTF-8 charset name, and its output goes
			// to typeParser. A runtime exception raised along the way is rethrown under the parser
			// opstatus.
			return TypeParser.getStreamParser()
					.andThen(typeParser)
					.apply(invokeService(true), StandardCharsets.UTF_8.name());
		} catch (MobileFabricRuntimeException e) {
			throw new FabricCustomCodeException(e, Opstatus.CUSTOM_CODE_PARSER_EXCEPTION, e.getMessage());
		}
	}


	@Override
	public Result invokeServiceAndGetResult() throws MiddlewareException {
		//Raise/publish incoming events for the serice being invoked
		boolean raiseEvent = (Boolean) attributesMap.getOrDefault("RAISE_EVENT_WITH_SERVICE_INVOCATION", false);
		attributesMap.remove("RAISE_EVENT_WITH_SERVICE_INVOCATION");
		raiseIncomingEvents(raiseEvent);
		
		// Unlike the string path, this clones the caller's request, runs the "ServiceDelegator"
		// processor directly and reads the "results" attribute.
		Result result = invokeServiceAndGetResultCore();
		//Raise/publish outgoing events for the serice being invoked
		if(raiseEvent) {
			// The Result is converted to JSON only so it can be published as event data.
			ServiceRequestUtils.raiseOutgoingEvents(inputMap, ResultToJSON.convert(result), headerMap, attributesMap, session, tenantBean, authorizationToken);
		}
		return result;
	}

	public void invokeService(BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer)
			throws MiddlewareException {
		// Runs in pass-through mode, so a failure writes no error JSON onto the caller's request.
		// The consumer is called only after success.
		invokeService(true, responseConsumer);
	}

	public Map<String, Object> getSessionMap() {
		return session;
	}
	
	public void setSession(Map<String, Object> session) {
		this.session = session;
	}
	
	public TransactionInfo getDbTransactionInfo() {
		return dbTransactionInfo;
	}
	
	/**
	 * Sets transaction info.
	 */
	public void setDbTransactionInfo(TransactionInfo dbTransactionInfo) {
		this.dbTransactionInfo = dbTransactionInfo;
	}
	
	private Result invokeServiceAndGetResultCore() throws MiddlewareException {
		// true: works on a clone of the caller's request when one exists, so the caller's params
		// and attributes carry over while the caller's object is not the one modified here.
		DataControllerRequest dataControllerRequest = getOrCreateDCRequest(true);
		addSessionMapToDcrSession(dataControllerRequest.getSession());
		DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();

		String appId = String.valueOf(getInputMap().get("appID"));
		String serviceId = String.valueOf(getInputMap().get("serviceID"));
		Object serviceVersion = getHeaderMap().get("X-Kony-API-Version");
		
		// Written explicitly because a cloned request would otherwise keep the caller's own app,
		// service and version. String.valueOf turns a missing key into the text "null".
		dataControllerRequest.addRequestParam_("appID", appId);
		dataControllerRequest.addRequestParam_("serviceID", serviceId);
		dataControllerRequest.getHeaderMap().put("X-Kony-API-Version", serviceVersion);
		
		DataController dc = DataController.InstanceManager.getInstance();
		final String timerName = ServiceRequestUtils.getTimerName(appId, serviceId, serviceVersion);
		final MetricsBean metricsBean = this.prepareMetricsBeanAndSetInRequest(dataControllerRequest, timerName);

		FabricTimer fabricTimer = prepareTimerInfoAndStartTimer(appId, serviceId, serviceVersion, timerName);
		try {
			// The processor is expected to leave its output in the request's "results" attribute,
			// which is read at the end.
			Processor processor = dc.getProcessor("ServiceDelegator");
			processor.execute(dataControllerRequest, dataControllerResponse);
		} catch (ProcessorException e) {
			fabricTimer.markAsError();
			// The error Result goes onto the caller's original request, not the clone, so the
			// caller can read it after catching the rethrown exception.
			if (getDCRequest()!=null) {
				com.solvavo.middleware.dataobject.Result result = ServiceRequestUtils.handleException(dataControllerRequest, e);
				getDCRequest().setAttribute("results", result);
			}
			throw e;
		} finally {
			// Closed on both success and failure, so a timer is never left open.
			MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer, metricsBean);
		}
		return (com.solvavo.middleware.dataobject.Result) dataControllerRequest.getAttribute("results");
	}

	private void addSessionMapToDcrSession(Session currentSession) {
		// Copies each entry onto the request session, overwriting equal keys. The session map must
		// already be set, since it is iterated without a null check.
		getSessionMap().forEach((sessionAttributeKey, sessionAttributeValue) -> currentSession.setAttribute(sessionAttributeKey, sessionAttributeValue));

	}

	/**
	 * The generic return is an unchecked cast: the string path expects a String and pass-through
	 * expects a BufferedHttpEntity from the same attribute.
	 */
	private <T> T invokeService(Boolean isPassthrough) throws MiddlewareException {
		// Stores the controller's response in a field because the lambda cannot assign a local
		// variable.
		BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer = (dcr, dcresponse) -> this.responseDCR = dcresponse;
		invokeService(isPassthrough, responseConsumer);
		return (T)responseDCR.getAttribute("chunkedresults_json");
	}

	private void invokeService(Boolean isPassthrough, BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer)
			throws MiddlewareException {
		// Cookies are refreshed from the caller's request on every call, or cleared when there is
		// none, before createDCR reads them.
		setCookies(getDCRequest() != null ? getDCRequest().getCookies() : null);
		
		// false: always builds a fresh request from this object's maps and ignores the caller's
		// request, apart from its cookies.
		DataControllerRequest dataControllerRequest = getOrCreateDCRequest(false);
		addSessionMapToDcrSession(dataControllerRequest.getSession());

		RequestAttributesHolder attributesHolder = new RequestAttributesHolder();
		// The holder gets this object's attribute map itself, so the invoked service sees the same
		// map.
		attributesHolder.setAttribMap(getAttributesMap());
		dataControllerRequest.setAttribute("requestAttributesHolder", attributesHolder);
		
		DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();

		DataController dc = DataController.InstanceManager.getInstance();
		String appId = String.valueOf(getInputMap().get("appID"));
		String serviceId = String.valueOf(getInputMap().get("serviceID"));
		Object serviceVersion = getHeaderMap().get("X-Kony-API-Version");
		final String timerName = ServiceRequestUtils.getTimerName(appId, serviceId, serviceVersion);
		final MetricsBean metricsBean = this.prepareMetricsBeanAndSetInRequest(dataControllerRequest, timerName);

		FabricTimer fabricTimer = prepareTimerInfoAndStartTimer(appId, serviceId, serviceVersion, timerName);

		try {
			// Replaced by the controller's own response on success. The initial empty instance is
			// used only for error conversion.
			dataControllerResponse = dc.processDataRequest(dataControllerRequest);
		} catch (ControllerException e) {
			fabricTimer.markAsError();
			// In string mode the error Result is converted to JSON and stored on the caller's
			// request under the same key a normal response uses. Pass-through callers get only the
			// exception.
			if (!isPassthrough && getDCRequest() != null) {
				com.solvavo.middleware.dataobject.Result result = ServiceRequestUtils.handleException(dataControllerRequest, e);
				getDCRequest().setAttribute("chunkedresults_json", ResultToJSON.convert(result, dataControllerResponse));
			}
			throw e;
		} finally {
			MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer, metricsBean);
		}
		// Runs only after the call succeeded and the timer is closed.
		responseConsumer.accept(dataControllerRequest, dataControllerResponse);

	}

	private DataControllerRequest getOrCreateDCRequest(Boolean useAvailableDCR) throws MiddlewareException {
		DataControllerRequest dataControllerRequest = null;
		dataControllerRequest = useAvailableDCR && getDCRequest() != null ? getDCRequest().clone() : createDCR();
		// A wrapper supplied in the attributes is set first. When a token is present, a wrapper
		// built from that token replaces it.
		if (isGatewayWrapperAvailableInAttributeMap()) {
			dataControllerRequest.setAttribute("gatewaywrapperobject", attributesMap.get("gatewaywrapperobject"));
		} 
		if (getAuthorizationToken() != null) {
			addGatewayObjToDCRequest(dataControllerRequest, getAuthorizationToken());
		}
		// Both attributes are always set, even when null, so a cloned request cannot keep the
		// caller's values.
		dataControllerRequest.setAttribute("TransactionInfo", dbTransactionInfo);
		dataControllerRequest.setAttribute("cacheDirector", getCacheDirector());
		return dataControllerRequest;
	}

	private boolean isGatewayWrapperAvailableInAttributeMap() {
		return attributesMap.containsKey("gatewaywrapperobject");
	}

	private Map<String, Cookie> getCookies() {
		return cookies;
	}

	private void setCookies(Map<String, Cookie> cookies) {
		this.cookies = cookies;
	}

	/**
	 * Set by invokeService just before a request is built. createDCR passes these to the request
	 * factory.
	 */
	private Map<String, Cookie> cookies;
	
	private DataControllerRequest createDCR() throws MiddlewareException {
		DataControllerRequest dataControllerRequest;
		dataControllerRequest = DataControllerRequestFactory.newInstance(getInputMap(), getHeaderMap(), null, getCookies());
		// The tenant bean and its application cache are exposed as request attributes.
		dataControllerRequest.setAttribute("tenantBean", tenantBean);
		dataControllerRequest.setAttribute("appregistry_Cache", tenantBean.getAppCache());

		if (isGatewayWrapperAvailableInAttributeMap()) {
			dataControllerRequest.setAttribute("gatewaywrapperobject", attributesMap.get("gatewaywrapperobject"));
		} 
		if (getAuthorizationToken() != null) {
			addGatewayObjToDCRequest(dataControllerRequest, getAuthorizationToken());
		}
		return dataControllerRequest;
	}

	private void addGatewayObjToDCRequest(DataControllerRequest dataControllerRequest, String authorizationKey)
			throws MiddlewareException {
		// Looks up the gateway config through the cache director, then builds a wrapper from the
		// token and request id.
		final GatewayConfig gateWayConfig = tenantBean.getGatewayConfig(getCacheDirector());
		MBAASGateWayWrapper wrapper = IdentityUtils.initAndGetGatewayWrapper(authorizationKey, getRequestId(), gateWayConfig);
		dataControllerRequest.setAttribute("gatewaywrapperobject", wrapper);
		// Also written into this object's header map under the lower-cased header name, so it
		// stays in the map for later requests built from it.
		getHeaderMap().put(StringUtils.lowerCase("X-Kony-Authorization"), authorizationKey);
	}

	/**
	 * Creates the metrics bean for a service being invoked and sets in the
	 * request.
	 * 
	 * @param dataControllerRequest
	 *            request the metrics bean is set in
	 * @param timerName
	 *            timer for this service request
	 * @return the metrics bean
	 * 
	 */
	private MetricsBean prepareMetricsBeanAndSetInRequest(final DataControllerRequest dataControllerRequest,
			final String timerName) {
		MetricsBean metricsBean = MonitoringUtils
				.getMetricsBeanFromRequestIfNotNullElseDefault(dataControllerRequest);
		metricsBean.setParentTimerName(timerName);
		// On the Result path this is the serviceID just written at 240; on the fresh path it comes
		// from the input map.
		metricsBean.setServiceName(dataControllerRequest.getParameter("serviceID"));
		// Keeps an existing "svcgroup" and fills it from the "current_appID" parameter only when
		// absent.
		if(metricsBean.getParam("svcgroup") == null)
			metricsBean.addParam("svcgroup", dataControllerRequest.getParameter("current_appID"));
		dataControllerRequest.setAttribute("metricsBean", metricsBean);
		return metricsBean;
	}

	private FabricTimer prepareTimerInfoAndStartTimer(String appId, String serviceId, Object serviceVersion, String timerName) {
		Map<String, String> additionalTimerInfo = new HashMap<String, String>();
		// The app id goes under the service name and the service id under the operation name; a
		// missing version is recorded as the text "null".
		additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), appId);
		additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), String.valueOf(serviceVersion));
		additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), serviceId);
		// Category, type and verb are the same fixed label for every call made through this class.
		additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Service Manager");
		additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), "Service Manager");
		additionalTimerInfo.put(MonitoringProperties.VERB.getName(), "Service Manager");
		additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), parentServiceName);
		return FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);
	}

	private String prepareObjectServiceResponse(final Object response) throws MiddlewareException {
		// Creates the request lazily and keeps it in dcrRequest, so later invocations on this
		// object treat it as the caller's request.
		if (this.dcrRequest == null) {
			this.dcrRequest = this.createDCR();
		}
		// The formatter reads the operation and object id from these request params.
		dcrRequest.addRequestParam_("operationId", operation);
		dcrRequest.addRequestParam_("objectID", objectId);
		try {
			// The response text must be a JSON object; only JsonSyntaxException is mapped to the
			// JSON-syntax opstatus.
			final JsonObject json = JsonParser.parseString(response.toString()).getAsJsonObject();
			ApplicationMetadata appMetadata = ObjectServiceUtil.getApplicationMetadataFromDataControllerRequest(dcrRequest);
			ResponseFormatterPropertiesContainter container = new ResponseFormatterPropertiesContainter();
			// Formatting uses the metadata of the object named by objectId within the
			// application's metadata.
			container.withDefaultProperties(dcrRequest, appMetadata, appMetadata.getObjectMetadata(objectId), json, operation);
			SimpleResponseFormatter formatter = new SimpleResponseFormatter();
			return OnlineResponseFormatter.processResponse(formatter, container).toString();
		} catch (JsonSyntaxException e) {
			throw new FabricCustomCodeException(e, Opstatus.PROCESSOR_JSON_SYNTAX_ERROR, e.getMessage());
		}
	}
	
	private void raiseIncomingEvents(final boolean raiseEvent) {
		// Returns before any metadata lookup, so calls without the flag never touch the event
		// configuration.
		if (!raiseEvent) {
			return;
		}
		ServiceRequestUtils.raiseIncomingEvents(inputMap, headerMap, attributesMap, session, objectId, tenantBean,
				authorizationToken);
	}

}
