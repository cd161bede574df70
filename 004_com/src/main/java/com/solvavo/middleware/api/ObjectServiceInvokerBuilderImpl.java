/*
 * Gathers everything one object-service call needs through chained with* setters. That covers the
 * servlet request and response, the input, header, attribute and session maps, the OData params,
 * the token, the payload and the transaction info. buildObjectService then copies it all into the
 * helper of a new ObjectServiceInvokerImpl. In that build it sets the operation and object ids,
 * looks up processor metadata, adds default inputs and a version header, and hands over each
 * value. Maps supplied by the caller are kept by reference and changed in place: defaults are
 * written into the input and header maps, and one attribute key is removed.
 */
package com.solvavo.middleware.api;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ObjectServiceInvokerBuilderImpl implements ObjectServiceInvokerBuilder {

	private static final Logger LOGGER = Logger.getLogger(ObjectServiceInvokerBuilderImpl.class);

	private HttpServletRequest httpServletRequest;

	private HttpServletResponse httpServletResponse;

	private final OperationData operationData;

	private Map<String, Object> inputMap;

	private Map<String, Object> headerMap;

	private Map<String, Object> attributesMap;

	private final TenantBean<AppCache> tenantBean;

	private Map<String, Object> sessionMap;

	private Map<String, String> odataFilterMap;

	private final CacheDirector cacheDirector;

	private String authorizationToken;

	private final String requestId;

	private TransactionInfo databaseTransactionInfo;

	private JsonObject jsonPayload;

	/**
	 * Operation data, tenant, cache director and request id are fixed here. The maps start empty
	 * so a build works even if no with* method is called.
	 */
	public ObjectServiceInvokerBuilderImpl(OperationData operationData, TenantBean<AppCache> tenantBean,
			CacheDirector cacheDirector, String requestId, TransactionInfo databaseTransactionInfo) {
		this.inputMap = new HashMap<>();
		this.headerMap = new HashMap<>();
		this.attributesMap = new HashMap<>();
		this.sessionMap = new HashMap<>();
		this.odataFilterMap = new HashMap<>();
		this.operationData = operationData;
		this.tenantBean = tenantBean;
		this.cacheDirector = cacheDirector;
		this.requestId = requestId;
		this.databaseTransactionInfo = databaseTransactionInfo;
	}

	@Override
	public ObjectServiceInvokerBuilder withHttpRequest(HttpServletRequest dcrReq) {
		this.httpServletRequest = dcrReq;
		return this;
	}

	@Override
	public ObjectServiceInvokerBuilder withInputs(Map<String, Object> inputs) {
		// A null argument keeps the current map. A non-null map is stored as given, so the default
		// keys added at build time land in the caller's map.
		this.inputMap = (inputs != null) ? inputs : this.inputMap;
		return this;
	}

	@Override
	public ObjectServiceInvokerBuilder withHeaders(Map<String, Object> headers) {
		this.headerMap = (headers != null) ? headers : this.headerMap;
		return this;
	}

	@Override
	public ObjectServiceInvokerBuilder withAttributes(Map<String, Object> attributes) {
		this.attributesMap = (attributes != null) ? attributes : this.attributesMap;
		return this;
	}

	@Override
	public ObjectServiceInvokerBuilder withSessionMap(Map<String, Object> sessionAttributesMap) {
		this.sessionMap = (sessionAttributesMap != null) ? sessionAttributesMap : this.sessionMap;
		return this;
	}

	@Override
	public ObjectServiceInvokerBuilder withAuthorizationToken(String authorizationTokenInput) {
		this.authorizationToken = authorizationTokenInput;
		return this;
	}

	public ObjectServiceInvokerBuilder withPayload(JsonObject payload) {
		this.jsonPayload = payload;
		return this;
	}

	@Override
	public ObjectServiceInvokerBuilder withODataParam(Map<String, String> oDataParam) {
		// Unlike the other map setters, null is stored as given, so the helper can receive a null
		// OData map.
		this.odataFilterMap = oDataParam;
		return this;
	}

	@Override
	public ObjectServiceInvokerBuilder withHttpResponse(HttpServletResponse response) {
		this.httpServletResponse = response;
		return this;
	}

	public HttpServletRequest getHttpServletRequest() {
		return this.httpServletRequest;
	}

	public Map<String, Object> getInputMap() {
		return this.inputMap;
	}

	public Map<String, Object> getHeaderMap() {
		return this.headerMap;
	}

	public Map<String, Object> getAttributesMap() {
		return this.attributesMap;
	}

	public Map<String, Object> getSessionMap() {
		return this.sessionMap;
	}

	public String getRequestId() {
		return this.requestId;
	}

	public String getAuthorizationToken() {
		return this.authorizationToken;
	}

	public CacheDirector getCacheDirector() {
		return this.cacheDirector;
	}
	
	public TransactionInfo getDatabaseTransactionInfo() {
		return databaseTransactionInfo;
	}
	
	public Map<String, String> getODataParam() {
		return this.odataFilterMap;
	}

	@Override
	public ObjectServiceInvoker buildObjectService() {
		ObjectServiceInvokerImpl objectServcieInvokerImpl = new ObjectServiceInvokerImpl(tenantBean);
		ObjectServiceInvokerHelper objectServiceInvokerHelper = objectServcieInvokerImpl.getObjectServiceInvokerHelper();

		objectServiceInvokerHelper.setOperation(operationData.getOperationId());
		objectServiceInvokerHelper.setObjectId(operationData.getObjectId());

		extractPrePostProcessor(objectServiceInvokerHelper);
		// Defaults are added before the maps are handed over so the helper sees them. They
		// overwrite any caller value under the same keys.
		addDefaults();

		objectServiceInvokerHelper.setInputMap(getInputMap());
		objectServiceInvokerHelper.setODataParam(getODataParam());
		objectServiceInvokerHelper.setHttpServletResponse(httpServletResponse);
		objectServiceInvokerHelper.setHeaderMap(getHeaderMap());
		objectServiceInvokerHelper.setAttributesMap(getAttributesMap());
		objectServiceInvokerHelper.setHttpServletRequest(getHttpServletRequest());
		objectServiceInvokerHelper.setSession(getSessionMap());
		objectServiceInvokerHelper.setCacheDirector(getCacheDirector());
		objectServiceInvokerHelper.setAuthorizationToken(getAuthorizationToken());
		objectServiceInvokerHelper.setRequestId(getRequestId());

		// The key is taken out of the attributes map. When present, it wins over the operation's
		// own parent service name.
		String parentServiceName = (String) getAttributesMap().remove("parentServiceName");
		if (parentServiceName != null) {
			objectServiceInvokerHelper.setParentServiceName(parentServiceName);
		} else {
			objectServiceInvokerHelper.setParentServiceName(operationData.getParentServiceName());
		}
		
		objectServiceInvokerHelper.setDbTransactionInfo(databaseTransactionInfo);
		
		objectServiceInvokerHelper.setPayload(jsonPayload);

		return objectServcieInvokerImpl;
	}

	@Override
	public ServiceRequestBuilder withDCRRequest(DataControllerRequest request) {
		// A null request clears any servlet request set earlier by withHttpRequest.
		httpServletRequest = (request != null) ? (HttpServletRequest)request.getOriginalRequest() : null;
		return this;
	}

	@Override
	public ServiceRequest build() {
		// This builder only supports buildObjectService; build always returns null.
		LOGGER.D().debugLog(Logger.T, "Method not supported.");
		return null;

	}

	private void extractPrePostProcessor(ObjectServiceInvokerHelper objectServiceInvokerHelper) {
		// Processor info is looked up only when an object id exists; otherwise the helper's
		// processor info is left untouched.
		if (this.operationData.getObjectId() != null) {
			AppVersion appVersion = new AppVersion(this.operationData.getServiceId(), this.operationData.getVersion());

			ApplicationMetadata appMetadata = (ApplicationMetadata) this.tenantBean.getAppCache()
					.getAppMetadata(appVersion);

			// The lookup key joins object and operation ids with a colon. For example, object
			// "Accounts" and operation "get" give "Accounts:get".
			ProcessorInfo processorInfo = appMetadata.getAppCache().getProcessorMetadata(appVersion,
					this.operationData.getObjectId() + ":" + this.operationData.getOperationId());
			objectServiceInvokerHelper.setProcessorInfo(processorInfo);
		}

	}

	private void addDefaults() {
		// Service and operation ids are written twice, under plain and current_ keys, and the
		// object id and a fixed channel are added.
		this.getInputMap().put("appID", this.operationData.getServiceId());
		this.getInputMap().put("serviceID", this.operationData.getOperationId());
		this.getInputMap().put("objectID", this.operationData.getObjectId());
		this.getInputMap().put("channel", "rc");

		this.getInputMap().put("current_appID", this.operationData.getServiceId());
		this.getInputMap().put("current_serviceID", this.operationData.getOperationId());
		this.getInputMap().put("curent_apiVersion", this.operationData.getVersion());

		// The operation's version also goes out as a request header, next to the version input
		// key.
		this.getHeaderMap().put("X-Kony-API-Version", this.operationData.getVersion());
	}

}
