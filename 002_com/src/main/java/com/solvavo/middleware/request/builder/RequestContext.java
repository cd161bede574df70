/*
 * Mutable per-request holder of the identifiers, flags and raw payload that the parsers and
 * strategies read. Some values are plain fields, while getAppVersion, getAppMetadata,
 * getResourceUrl and getGatewayWrapper derive their results from other fields on each call, so
 * those fields must be set first. The setters for service, app version, object, operation, method,
 * app id and bulk flag are package-private, so only code in this package can set them.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

/**
 * Context class which stores all the details about the request like appid, objectid etc.
 *
 */
public class RequestContext {
    private String serviceId;
    private String requestedAppVersion;
    private String objectId;
    /**
     * Exposed as getDefaultOperation; getPayloadParser uses the value get to choose the download
     * parser.
     */
    private OperationEnum operationId;
    private String requestedmethod;
    private String appId;
    private String apiVersion;
    private String authHeader;
    private String securityLevel;
    private String requestedUrl;
    private String requestId;
    private String resourceName;
    private boolean bulkRequest;
    private boolean requestPassThrough;
    private boolean responsePassThrough;
    /**
     * Defaults to false, as do the other boolean flags.
     */
    private boolean objectLevelCall = false;
    private MBAASLogicalUrlEnum logicalUrl;
    private AppCache appCache;
    /**
     * getPayloadParser sets this to a re-parsed copy of the extracted payload, so it keeps the
     * payload as first received.
     */
    private JsonElement rawJson;

    /**
     * Not stored here; the environment is queried on every call.
     */
    public boolean isGatewayEnabled(){
        return EnvironmentFactory.getEnvironment().isGatewayEnabled();
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public String getRequestedUrl() {
        return requestedUrl;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Appends the app id to the logical URL's resource path, so path /res/ and app id a1 give
     * /res/a1; setLogicalUrl must run first, or logicalUrl is null.
     */
    public String getResourceUrl(){
        return new StringBuilder(logicalUrl.getResourcePath()).append(getAppId()).toString();
    }

    public void setLogicalUrl(MBAASLogicalUrlEnum logicalUrl) {
        this.logicalUrl = logicalUrl;
    }

    /**
     * Built from the current auth header, requested URL and request id, so those three should be
     * set before this call.
     */
    public MBAASGateWayWrapper getGatewayWrapper() throws GatewayException {
        return MiddlewareMBaasUtils.getGatewayWrapper(getAuthHeader(),getRequestedUrl(),getRequestId());
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public void setRequestedUrl(String requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * A new AppVersion is made on each call from appId and apiVersion, and either may still be
     * null if not yet set.
     */
    public AppVersion getAppVersion(){
        return new AppVersion(appId,apiVersion);
    }

    public String getRequestedAppVersion() {
        return requestedAppVersion;
    }

    public String getObjectId() {
        return objectId;
    }

    public OperationEnum getDefaultOperation() {
        return operationId;
    }

    public String getRequestedMethod() {
        return requestedmethod;
    }

    void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    void setRequestedAppVersion(String requestedAppVersion) {
        this.requestedAppVersion = requestedAppVersion;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    void setDefaultOperation(OperationEnum operationId) {
        this.operationId = operationId;
    }

    void setRequestedMethod(String requestedmethod) {
        this.requestedmethod = requestedmethod;
    }

    public String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setBulkRequest(boolean bulkRequest) {
        this.bulkRequest = bulkRequest;
    }

    public boolean isBulkRequest() {
        return bulkRequest;
    }

    public boolean isRequestpassthrough() {
        return requestPassThrough;
    }

    public void setRequestPassThrough(boolean requestPassThrough) {
        this.requestPassThrough = requestPassThrough;
    }

    public void setResponsePassThrough(boolean responsePassThrough) {
        this.responsePassThrough = responsePassThrough;
    }

    public boolean isResponsePassThrough() {
        return responsePassThrough;
    }

    public boolean isObjectLevelCall() {
        return objectLevelCall;
    }

    public void setObjectLevelCall(boolean objectCall) {
        this.objectLevelCall = objectCall;
    }

    public AppCache getAppCache() {
        return appCache;
    }

    public void setAppCache(AppCache appCache) {
        this.appCache = appCache;
    }

    /**
     * Looks up metadata in the app cache by the current app id and API version; setAppCache must
     * be called first.
     */
    public ApplicationMetadata getAppMetadata() {
        return appCache.getAppMetadata(getAppVersion());
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public JsonElement getRawJson() {
        return rawJson;
    }

    public void setRawJson(JsonElement rawJson) {
        this.rawJson = rawJson;
    }
}
