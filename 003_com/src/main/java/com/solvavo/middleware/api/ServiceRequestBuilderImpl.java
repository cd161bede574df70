/*
 * Builds a ServiceRequest for one operation. The tenant, cache director, request id and database
 * transaction info are fixed at construction, while inputs, headers, attributes, session map,
 * controller request and authorization token are set through chained with-methods. build() copies
 * all of these onto a new ServiceRequestImpl. When an object id is present, build() first remaps
 * the operation id through the tenant's app metadata, then writes default entries into the input
 * and header maps.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.HashMap;
import java.util.Map;

public class ServiceRequestBuilderImpl implements ServiceRequestBuilder {

    private DataControllerRequest dcRequest;
    private final OperationData operationData;
    /**
     * The input, header, attributes and session maps start as empty HashMaps, so build() can add
     * its defaults even when the matching with-method is never called or gets null.
     */
    private Map<String, Object> inputMap = new HashMap<>();
    private Map<String, Object> headerMap = new HashMap<>();
    private Map<String, Object> attributesMap = new HashMap<>();
    private final TenantBean<AppCache> tenantBean;
    private Map<String, Object> sessionMap = new HashMap<>();
    private final CacheDirector cacheDirector;
    private String authorizationToken;
    private final String requestId;
    private TransactionInfo databaseTransactionInfo;

    public ServiceRequestBuilderImpl(OperationData operationData, TenantBean<AppCache> tenantBean,
            CacheDirector cacheDirector, String requestId, TransactionInfo databaseTransactionInfo) {
        this.operationData = operationData;
        this.tenantBean = tenantBean;
        this.cacheDirector = cacheDirector;
        this.requestId = requestId;
        this.databaseTransactionInfo = databaseTransactionInfo;
    }

    @Override
    public ServiceRequestBuilder withDCRRequest(DataControllerRequest dcrReq) {
        this.dcRequest = dcrReq;
        return this;
    }

    @Override
    public ServiceRequestBuilder withInputs(Map<String, Object> inputs) {
        // A null argument keeps the current map. A non-null one is stored by reference, not
        // copied, so the defaults added in build() are written into the caller's own map.
        this.inputMap = inputs != null ? inputs : this.inputMap;
        return this;
    }

    @Override
    public ServiceRequestBuilder withHeaders(Map<String, Object> headers) {
        // The same null rule as for inputs applies; the API version header added in build() goes
        // into the map passed here.
        this.headerMap = headers != null ? headers : this.headerMap;
        return this;
    }

    public ServiceRequestBuilder withAttributes(Map<String, Object> attributes) {
        this.attributesMap = attributes != null ? attributes : this.attributesMap;
        return this;
    }

    public ServiceRequestBuilder withSessionMap(Map<String, Object> sessionAttributesMap) {
        this.sessionMap = sessionAttributesMap != null ? sessionAttributesMap : this.sessionMap;
        return this;
    }

    public ServiceRequestBuilder withAuthorizationToken(String authorizationTokenInput) {
        this.authorizationToken = authorizationTokenInput;
        return this;
    }

    public DataControllerRequest getDCRequest() {
        return this.dcRequest;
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
        return this.databaseTransactionInfo;
    }

    @Override
    public ServiceRequest build() {
        ServiceRequestImpl integrationRequest = new ServiceRequestImpl(tenantBean);
        // The operation is set before the remapping step below, so the request keeps the operation
        // id as given, while the serviceID and current_serviceID defaults receive the remapped id.
        integrationRequest.setOperation(operationData.getOperationId());
        integrationRequest.setObjectId(operationData.getObjectId());

        // This must run before addDefaults(), because the defaults read the operation id that this
        // step may replace.
        modifyOperationIdForObjectService();

        addDefaults();
        integrationRequest.setInputMap(getInputMap());
        integrationRequest.setHeaderMap(getHeaderMap());
        integrationRequest.setAttributesMap(getAttributesMap());
        integrationRequest.setDcrRequest(getDCRequest());
        integrationRequest.setSession(getSessionMap());
        integrationRequest.setCacheDirector(getCacheDirector());
        integrationRequest.setAuthorizationToken(getAuthorizationToken());
        integrationRequest.setRequestId(getRequestId());
        integrationRequest.setParentServiceName(operationData.getParentServiceName());
        integrationRequest.setDbTransactionInfo(this.databaseTransactionInfo);
        return integrationRequest;
    }

    private void modifyOperationIdForObjectService() {
        // Only calls that carry an object id are remapped; with a null object id, the operation id
        // passed in stays unchanged.
        if (operationData.getObjectId() != null) {
            AppVersion appVersion = new AppVersion(operationData.getServiceId(), operationData.getVersion());
            ApplicationMetadata appMetadata = (ApplicationMetadata) tenantBean.getAppCache().getAppMetadata(appVersion);
            // The chain finds the operation mapping for the object id, takes the entry keyed by
            // the current operation id and stores that entry's service id as the new operation id.
            // Both ids need entries in the app metadata for this chain to resolve.
            operationData.setOperationId(appMetadata.getOperatonMapingByObjectId(operationData.getObjectId())
                    .get(operationData.getOperationId())
                    .getServiceid());
        }
    }

    /**
     * These puts run after the caller's inputs were set, so any caller values under these keys are
     * overwritten. For example, a caller-supplied "channel" becomes "rc".
     */
    private void addDefaults() {
        getInputMap().put("appID", operationData.getServiceId());
        getInputMap().put("serviceID", operationData.getOperationId());
        getInputMap().put("channel", "rc");
        getInputMap().put("current_appID", operationData.getServiceId());
        getInputMap().put("current_serviceID", operationData.getOperationId());
        getInputMap().put("curent_apiVersion", operationData.getVersion());

        // The API version goes both into the inputs as curent_apiVersion and into the headers
        // under this key.
        getHeaderMap().put("X-Kony-API-Version", operationData.getVersion());
    }
}
