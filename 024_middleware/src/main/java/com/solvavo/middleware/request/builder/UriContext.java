/*
 * Turns an incoming servlet request into a populated RequestContext; a static factory picks a
 * concrete subclass from a context type name, and that subclass supplies the RequestBuilder.
 * prepareRequestContext copies the auth header, method, override, URL, request id and service
 * category, then derives a download or upload request type. When URI parameters exist, it takes
 * the first as the app id and resolves its version. The protected helpers share state through the
 * RequestContext: prepareRequestContextForObjects reads the bulk flag and default operation that
 * prepareRequestContextForObjectService sets, so the object-service helper must run first.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class UriContext {

    private static final Logger LOGGER = Logger.getLogger(UriContext.class);
    /**
     * Never null after construction, because a null array becomes empty, so the length checks
     * below need no null guard. Index 0 is read as the app id and index 1 as the object id.
     */
    private final String[] uriParams;

    protected UriContext(final String[] uriParams) {
        this.uriParams = (uriParams == null) ? new String[0] : uriParams;
    }

    public String[] getUriParams() {
        return uriParams;
    }

    public abstract RequestBuilder getBuilder();

    public void prepareRequestContext(HttpServletRequest httpServletRequest, RequestContext requestContext) {

        // X-Kony-Authorization wins when it has non-whitespace text; otherwise the standard
        // Authorization header is used, which may itself be null.
        String xKonyAuthHeader = httpServletRequest.getHeader("X-Kony-Authorization");
        if (StringUtils.isNotBlank(xKonyAuthHeader)) {
            requestContext.setAuthHeader(xKonyAuthHeader);
        } else {
            requestContext.setAuthHeader(httpServletRequest.getHeader("Authorization"));
        }
        requestContext.setRequestedMethod(httpServletRequest.getMethod());
        requestContext.setRequestOverrideMethod(ObjectServiceUtil.getOverrideMethod(httpServletRequest));
        requestContext.setRequestedUrl(httpServletRequest.getRequestURL().toString());
        requestContext.setRequestId(MiddlewareUtils.getRequestId(httpServletRequest));
        requestContext.setServiceCategory(getIdentityResourceServiceType());

        // Relies on the method and override set just above: if either matches the get operation's
        // name case-insensitively, the request is a download, otherwise an upload.
        String requestType = isGetCall(requestContext) ? "download" : "upload";
        requestContext.setRequestType(requestType);

        // With no URI parameters, the app id and both versions are left unset.
        String[] uriparam = getUriParams();
        if (getUriParams().length > 0) {
            String appId = uriparam[0];
            // The one resolved version is stored as both the requested app version and the API
            // version.
            String version = getRequestedVersion(httpServletRequest, requestContext, appId);
            requestContext.setRequestedAppVersion(version);
            requestContext.setAppId(appId);
            requestContext.setApiVersion(version);
        }
    }

    public String getLogicalResourceUrl() {
        return MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL.getResourcePath();
    }

    public String getIdentityResourceServiceType() {
        return "ObjectService";

    }

    public boolean isMetadata() {
        return false;
    }

    /**
     * Type names match case-insensitively, so "Binary" yields a BinaryUriContext; an unknown or
     * null type throws AppRegistryException with code 14045.
     */
    public static UriContext getUriContextByType(String contextType, String[] uriParams) throws AppRegistryException {
        if ("integration".equalsIgnoreCase(contextType)) {
            return new IntegrationServiceUriContext(uriParams);
        } else if ("objectService".equalsIgnoreCase(contextType)) {
            return new ObjectServiceUriContext(uriParams);
        } else if ("binary".equalsIgnoreCase(contextType)) {
            return new BinaryUriContext(uriParams);
        } else if ("operations".equalsIgnoreCase(contextType)) {
            return new OperationsUriContext(uriParams);
        } else if ("objects".equalsIgnoreCase(contextType)) {
            return new ObjectsUriContext(uriParams);
        } else if ("metadata".equalsIgnoreCase(contextType)) {
            return new MetadataUriContext(uriParams);
        } else {
            String errorCode = "14045";
            String errorMessage = AppRegistryException.getErrorMessageForKey("invalid_url");
            throw new AppRegistryException(errorCode, errorMessage);
        }
    }

    protected void prepareRequestContextForObjectService(HttpServletRequest httpServletRequest, RequestContext requestContext) {
        LOGGER.debug("Inside prepareRequestContextForObjectService method");
        String overrideMethod = ObjectServiceUtil.getOverrideMethod(httpServletRequest);
        String method = httpServletRequest.getMethod();
        LOGGER.debug("Requested method: " + method);
        // An override of "upload" marks a bulk request but keeps the real HTTP method; any other
        // non-blank override replaces the method used to pick the default operation.
        if ("upload".equalsIgnoreCase(overrideMethod)) {
            requestContext.setBulkRequest(true);
        } else if (StringUtils.isNotBlank(overrideMethod)) {
            LOGGER.debug("Found X-HTTP-Method-Override header: " + overrideMethod);
            method = overrideMethod;
        }

        requestContext.setRequestedMethod(method);
        requestContext.setDefaultOperation(OperationEnum.getObjectOperationByHttpmethod(requestContext.getRequestedMethod()).getOperationName());
        // Only "objects" here; prepareRequestContextForObjects later extends this name.
        requestContext.setResourceName(new StringBuilder("objects").toString());

    }

    protected void prepareRequestContextForObjects(RequestContext requestContext) {
        LOGGER.debug("Inside prepareRequestContextForObjects method");
        if (getUriParams().length > 1) {
            String objectId = getUriParams()[1];
            requestContext.setObjectId(objectId);
        }
        // For object id "Account" and default operation "create" this yields
        // "objects.Account.create"; a bulk request stops at "objects.Account".
        StringBuilder resourceName = new StringBuilder("objects").append(".").append(
                requestContext.getObjectId());
        if (!requestContext.isBulkRequest()) {
            resourceName.append(".").append(requestContext.getDefaultOperation());
        }

        requestContext.setResourceName(resourceName.toString());

    }

    private static String getRequestedVersion(final HttpServletRequest httpServletRequest, final RequestContext requestContext,
            final String appId) {
        // A non-blank X-Kony-API-Version header takes precedence; otherwise the runtime version is
        // looked up for the app id in the app cache already held by the request context.
        String version = httpServletRequest.getHeader("X-Kony-API-Version");
        if (StringUtils.isNotBlank(version)) {
            return version;
        } else {
            return MiddlewareUtils.getRuntimeVersion(requestContext.getAppCache(), appId);
        }
    }

    private boolean isGetCall(RequestContext requestContext) {
        return OperationEnum.get.getOperationName().equalsIgnoreCase(requestContext.getRequestedMethod())
                || OperationEnum.get.getOperationName().equalsIgnoreCase(requestContext.getRequestOverrideMethod());

    }

}
