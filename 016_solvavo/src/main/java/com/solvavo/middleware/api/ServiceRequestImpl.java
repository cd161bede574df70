/*
 * Holds the inputs, headers, attributes, session values and optional authorization token for one
 * service call, builds a data controller request from them and runs it through the shared
 * DataController instance. The JSON and pass-through paths build a fresh request, call
 * processDataRequest, capture the response in a field and return its "chunkedresults_json"
 * attribute. The Result path clones the outer request when one is set and runs the
 * "ServiceDelegator" processor directly. On failure, when an outer request is set, an error Result
 * is stored on that outer request before the exception is rethrown, and setSession must be called
 * before any invocation because session values are copied every time.
 */
package com.solvavo.middleware.api;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @see ServiceRequest
 */
public class ServiceRequestImpl implements ServiceRequest {

	private static final Logger LOGGER = LogManager.getLogger(ServiceRequestImpl.class);
	/**
	 * Taken from the outer request at the start of each JSON or pass-through invocation and handed
	 * to newly created requests; null when no outer request is set.
	 */
	private Map<String, Cookie> cookies;

	/**
	 * DCR request created using the builder pattern.
	 */
	private DataControllerRequest dcrReq;

	private DataControllerResponse dcrRes;

	/**
	 * These maps start empty; the setters store the caller's map instance itself, so later writes
	 * here, such as the authorization header, land in the caller's map.
	 */
	private Map<String, Object> inputMap = new HashMap<>();
	private Map<String, Object> headerMap = new HashMap<>();
	private Map<String, Object> attributesMap = new HashMap<>();

	/**
	 * tenantBean encapsulates the cache objects associated with this tenant.
	 */
	private final TenantBean<AppCache> tenantBean;
	private String operation;

	private Map<String, Object> session;

	/**
	 * Holds the response captured by the consumer in the generic invokeService so its result
	 * attribute can be read once the shared path returns.
	 */
	private DataControllerResponse responseDCR;

	private CacheDirector cacheDirector;

	/**
	 * When non-null, every created or cloned request gets a gateway wrapper built from this token.
	 */
	private String authorizationToken;

	/**
	 * Request id. Each request has one request id
	 */
	private String requestId;

	/**
	 * Constructor
	 * 
	 * @param tenantBean
	 */
	public ServiceRequestImpl(TenantBean<AppCache> tenantBean) {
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

	public void setAttributesMap(final Map<String, Object> attributesMap) {
		this.attributesMap = attributesMap;
	}

	public DataControllerRequest getDCRequest() {
		return dcrReq;
	}

	public void setDcrRequest(DataControllerRequest dcrReq) {
		this.dcrReq = dcrReq;
	}

	public DataControllerResponse getDcrResponse() {
		return dcrRes;
	}

	public void setDcrRes(DataControllerResponse dcrRes) {
		this.dcrRes = dcrRes;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public CacheDirector getCacheDirector() {
		return cacheDirector;
	}

	public void setCacheDirector(CacheDirector cacheDirector) {
		this.cacheDirector = cacheDirector;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public String invokeServiceAndGetJson() throws MiddlewareException {
		// Non-pass-through mode, so a ControllerException also writes an error JSON onto the outer
		// request; the unchecked cast expects the attribute to hold a String here and a
		// BufferedHttpEntity on the pass-through paths.
		return this.invokeService(false);
	}

	public BufferedHttpEntity invokePassThroughServiceAndGetEntity() throws MiddlewareException {
		return this.invokeService(true);
	}

	public <R> R invokePassThroughServiceAndGetEntity(Function<InputStream, R> typeParser) throws MiddlewareException {
		try {
			// Turns the pass-through entity into a UTF-8 stream with TypeParser, then applies the
			// caller's parser; a MobileFabricRuntimeException from either step becomes a
			// FabricCustomCodeException with the parser opstatus.
			return TypeParser.getStreamParser().andThen(typeParser)
					.apply(this.invokeService(true), StandardCharsets.UTF_8.name());
		} catch (MobileFabricRuntimeException e) {
			throw new FabricCustomCodeException(e, Opstatus.CUSTOM_CODE_PARSER_EXCEPTION, e.getMessage());
		}
	}

	@Override
	public Result invokeServiceAndGetResult() throws MiddlewareException {
		DataControllerRequest dataControllerRequest = null;
		// Passing true reuses a clone of the outer request when one exists, keeping its parameters
		// and attributes; otherwise a new request is built from this instance's maps.
		dataControllerRequest = getOrCreateDCRequest(true);
		addSessionMapToDcrSession(dataControllerRequest.getSession());
		final DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();
		// appID and serviceID are read from the input map and cast, so a non-String value there
		// throws ClassCastException.
		dataControllerRequest.addRequestParam_("appID", (String) getInputMap().get("appID"));
		dataControllerRequest.addRequestParam_("serviceID", (String) getInputMap().get("serviceID"));
		dataControllerRequest.getHeaderMap().put("X-Kony-API-Version", getHeaderMap().get("X-Kony-API-Version"));
		final DataController dc = DataController.InstanceManager.getInstance();
		try {
			final Processor processor = dc.getProcessor("ServiceDelegator");
			processor.execute(dataControllerRequest, dataControllerResponse);
		} catch (ProcessorException e) {
			// The error Result goes onto the outer request, not the clone, so the caller that owns
			// that request can see it.
			if (getDCRequest() != null) {
				final Result result = handleException(dataControllerRequest, e);
				getDCRequest().setAttribute("results", result);
			}
			throw e;
		}
		// The processor is expected to leave its Result under "results" on the cloned request; the
		// method returns null if it did not.
		final Result result = (Result) dataControllerRequest.getAttribute("results");
		return result;
	}

	public void invokeService(BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer)
			throws MiddlewareException {
		// Always pass-through mode, so a ControllerException is rethrown without any error JSON
		// being written.
		invokeService(true, responseConsumer);
	}

	public Map<String, Object> getSessionMap() {
		return session;
	}

	public void setSession(Map<String, Object> session) {
		this.session = session;
	}

	private void addSessionMapToDcrSession(Session currentSession) {
		// Entries overwrite any same-named attributes already in the request's session; a null
		// session map fails here.
		getSessionMap().forEach((sessionAttributeKey, sessionAttributeValue) -> {
			currentSession.setAttribute(sessionAttributeKey, sessionAttributeValue);
		});
	}

	@SuppressWarnings("unchecked")
	private <T> T invokeService(Boolean isPassthrough) throws MiddlewareException {
		BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer = (dcr, dcresponse) -> {
			this.responseDCR = dcresponse;
		};
		invokeService(isPassthrough, responseConsumer);
		return (T) responseDCR.getAttribute("chunkedresults_json");
	}

	private void invokeService(Boolean isPassthrough,
			BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer) throws MiddlewareException {
		DataControllerRequest dataControllerRequest = null;
		// Cookies must be captured before the request is created, because createDCR reads them
		// through getCookies.
		setCookies(getDCRequest() != null ? getDCRequest().getCookies() : null);
		// Passing false means this path always builds a new request and never clones the outer
		// one.
		dataControllerRequest = getOrCreateDCRequest(false);
		addSessionMapToDcrSession(dataControllerRequest.getSession());
		RequestAttributesHolder attributesHolder = new RequestAttributesHolder();
		attributesHolder.setAttribMap(getAttributesMap());
		dataControllerRequest.setAttribute("requestAttributesHolder", attributesHolder);
		DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();
		DataController dc = DataController.InstanceManager.getInstance();
		try {
			dataControllerResponse = dc.processDataRequest(dataControllerRequest);
		} catch (ControllerException e) {
			// Here dataControllerResponse is still the empty instance created above, because the
			// assignment from processDataRequest did not complete.
			if (!isPassthrough && getDCRequest() != null) {
				final Result result = handleException(dataControllerRequest, e);
				getDCRequest()
						.setAttribute("chunkedresults_json", ResultToJSON.convert(result, dataControllerResponse));
			}
			throw e;
		}
		// Runs only when processing succeeds.
		responseConsumer.accept(dataControllerRequest, dataControllerResponse);
	}

	private DataControllerRequest getOrCreateDCRequest(Boolean useAvailableDCR) throws MiddlewareException {
		DataControllerRequest dataControllerRequest = null;
		dataControllerRequest = (useAvailableDCR.booleanValue() && getDCRequest() != null) ? ((DataControllerRequest)getDCRequest().clone()) : ((DataControllerRequest)createDCR());
		// For a cloned request this attaches a gateway wrapper for this instance's token,
		// replacing whatever the clone carried.
		if (getAuthorizationToken() != null) {
			addGatewayObjToDCRequest(dataControllerRequest, getAuthorizationToken());
		}
		return dataControllerRequest;
	}

	private Map<String, Cookie> getCookies() {
		return cookies;
	}

	private void setCookies(Map<String, Cookie> cookies) {
		this.cookies = cookies;
	}

	private Result handleException(DataControllerRequest dataControllerRequest, MiddlewareException e) {
		// Reuses a Result a processor left under "ResultOnException", so error attributes are
		// added to it; otherwise a new Result is created.
		final Result result = dataControllerRequest.getAttribute("ResultOnException") != null
				? (Result) dataControllerRequest.getAttribute("ResultOnException")
				: new Result();
		ExceptionUtil.addErrorAttributes(result, e);
		return result;
	}

	private DataControllerRequest createDCR() throws MiddlewareException {
		// Built from this instance's input and header maps and the captured cookies; the tenant
		// and its app cache are attached as attributes for downstream lookup.
		final DataControllerRequest dataControllerRequest = DataControllerRequestFactory.newInstance(getInputMap(),
				getHeaderMap(), null, getCookies());
		dataControllerRequest.setAttribute("tenantBean", this.tenantBean);
		dataControllerRequest.setAttribute("appregistry_Cache", this.tenantBean.getAppCache());
		// Create the gateway object and set it to DCR
		if (getAuthorizationToken() != null) {
			addGatewayObjToDCRequest(dataControllerRequest, getAuthorizationToken());
		}
		return dataControllerRequest;
	}
	private void addGatewayObjToDCRequest(DataControllerRequest dataControllerRequest, String authorizationToken) throws MiddlewareException {
		// The gateway config is resolved through the cache director; a GatewayException is logged
		// and rethrown as a MiddlewareException with the gateway opstatus.
		GatewayConfig gateWayConfig = this.tenantBean.getGatewayConfig(getCacheDirector());
		MBAASGateWayWrapper wrapper = null;
		try {
			wrapper = MiddlewareMBaasUtils.getGatewayWrapper(authorizationToken, getRequestId(), gateWayConfig);
		} catch (GatewayException e) {
			LOGGER.error("Gateway exception occured", e);
			throw new MiddlewareException(Opstatus.MBAAS_GATEWAY_EXCEPTION, new Object[]{ e });
		}
		dataControllerRequest.setAttribute("gatewaywrapperobject", wrapper);
		// The token is stored under the lower-cased header name in this instance's header map, so
		// requests built later from that map carry it.
		getHeaderMap().put(StringUtils.lowerCase("X-Kony-Authorization"), authorizationToken);
	}
}
