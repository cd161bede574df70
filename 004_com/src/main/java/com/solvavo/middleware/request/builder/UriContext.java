/*
 * Base class for the URI-type-specific contexts that turn an incoming servlet request into
 * RequestContext settings. getUriContextByType picks a subclass from a type string, ignoring case.
 * prepareRequestContext fills in the auth header, method, URL, request id, service category and
 * request type. When URI parameters exist, it also sets the app id and version from the first
 * parameter. Subclasses supply the builder and validator and can use the object-service helpers,
 * which apply the method override and derive the resource name. prepareRequestContextForObjects
 * uses the bulk flag and default operation set by prepareRequestContextForObjectService, so it
 * must run after that method.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public abstract class UriContext {
    private static final Logger LOGGER = Logger.getLogger(UriContext.class);
    /**
     * Never null, because a null argument becomes an empty array, so the length checks below need
     * no null test.
     */
    private final String[] uriParams;

    protected UriContext(final String[] uriParams) {
        this.uriParams = uriParams == null ? new String[0] : uriParams;
    }

    public String[] getUriParams() {
        return uriParams;
    }

    public abstract RequestBuilder getBuilder();

    public abstract RequestValidator getRequestValidator(final RequestContext requestContext);

    public void prepareRequestContext(final HttpServletRequest httpServletRequest, final RequestContext requestContext) {
        String xKonyAuthHeader = httpServletRequest.getHeader("X-Kony-Authorization");
        // X-Kony-Authorization wins only when it has non-whitespace content. Otherwise the
        // standard header is used even when absent, and getHeader then stores null.
        if (StringUtils.isNotBlank(xKonyAuthHeader)) {
            requestContext.setAuthHeader(xKonyAuthHeader);
        } else {
            // Fall back to the standard Authorization header
            requestContext.setAuthHeader(httpServletRequest.getHeader("Authorization"));
        }
        requestContext.setRequestedMethod(httpServletRequest.getMethod());
        requestContext.setRequestOverrideMethod(ObjectServiceUtil.getOverrideMethod(httpServletRequest));
        requestContext.setRequestedUrl(httpServletRequest.getRequestURL().toString());
        requestContext.setRequestId(RequestUtils.getRequestId(httpServletRequest));

        requestContext.setServiceCategory(getIdentityResourceServiceType());

        // Must follow the method and override setters, since isGetCall reads both. A method or
        // override matching the get operation's name, ignoring case, gives download; anything
        // else, including a missing override, gives upload.
        String requestType = (isGetCall(requestContext)) ? "download": "upload";
        requestContext.setRequestType(requestType);
        final String[] uriparam = getUriParams();
        // The first URI parameter is the app id. The version is resolved from the request and the
        // app cache for that id, then stored as both the requested app version and the API
        // version.
        if(getUriParams().length> 0) {
            final String appId = uriparam[0];
            final String version = MiddlewareUtils.getRequestedVersion(httpServletRequest, requestContext.getAppCache(), appId);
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

    public boolean isBinary() {
        return false;
    }

    public ProcessorInfo getCustomProcesorInfo(RequestContext requestContext) {
        return null;
    }

    /**
     * Matching ignores case, e.g. OBJECTS gives ObjectsUriContext. An unknown or null type reaches
     * the final branch and throws APP_REG_INVALID_URL.
     */
    public static UriContext getUriContextByType(final String contextType, final String[] uriParams ) throws AppRegistryException {
        if("integration".equalsIgnoreCase(contextType)) {
            return new IntegrationServiceUriContext(uriParams);
        }
        else if("objectService".equalsIgnoreCase(contextType)) {
            return new ObjectServiceUriContext(uriParams);
        }
        else if("binary".equalsIgnoreCase(contextType)) {
            return new BinaryUriContext(uriParams);
        }
        else if("operations".equalsIgnoreCase(contextType)) {
            return new OperationsUriContext(uriParams);
        }
        else if("objects".equalsIgnoreCase(contextType)) {
            return new ObjectsUriContext(uriParams);
        }
        else if("metadata".equalsIgnoreCase(contextType)) {
            return new MetadataUriContext(uriParams);
        }
        else {
            throw new AppRegistryException(Opstatus.APP_REG_INVALID_URL);
        }
    }

    protected void prepareRequestContextForObjectService(final HttpServletRequest httpServletRequest, final RequestContext requestContext) {
        LOGGER.D().debugLog(Logger.T, "Inside prepareRequestContextForObjectService method");
        final String overrideMethod = ObjectServiceUtil.getOverrideMethod(httpServletRequest);
        String method = httpServletRequest.getMethod();
        LOGGER.D().debugLog(Logger.T, "Requested method: {}", method);
        // An upload override marks a bulk request and keeps the real HTTP method. Any other
        // non-blank override replaces the method, e.g. POST with override PUT is stored as PUT.
        if ("upload".equalsIgnoreCase(overrideMethod)) {
            requestContext.setBulkRequest(true);
        } else if(StringUtils.isNotBlank(overrideMethod)) {
            LOGGER.D().debugLog(Logger.T, "Found X-HTTP-Method-Override header: {}", overrideMethod);
            method = overrideMethod;
        }
        requestContext.setRequestedMethod(method);
        // The default operation is derived from the method just stored, so a non-upload override
        // changes the operation as well.
        requestContext.setDefaultOperation(OperationEnum.getObjectOperationByHttpmethod(requestContext.getRequestedMethod()).getOperationName());
        // Only the plain objects prefix is set here; prepareRequestContextForObjects extends it
        // with the object id.
        requestContext.setResourceName(new StringBuilder("objects") .toString());
    }

    protected void prepareRequestContextForObjects(final RequestContext requestContext) {
        LOGGER.D().debugLog(Logger.T, "Inside prepareRequestContextForObjects method");
        // The second URI parameter is the object id. Without it, the existing object id is kept,
        // and a null id would be appended as the text null.
        if(getUriParams().length > 1) {
            requestContext.setObjectId(getUriParams()[1]);
        }
        final StringBuilder resourceName = new StringBuilder("objects") .append(".").append(requestContext.getObjectId());
        // Bulk requests stop at the object id. For example, object id Account gives
        // objects.Account for bulk and objects.Account.<default operation> otherwise.
        if (!requestContext.isBulkRequest()) {
            resourceName.append(".").append(requestContext.getDefaultOperation());
        }
        requestContext.setResourceName(resourceName.toString());

    }
    private boolean isGetCall(final RequestContext requestContext) {
        // A null override simply fails to match, so only the method decides in that case.
        return (OperationEnum.get.getOperationName().equalsIgnoreCase(requestContext.getRequestedMethod()) ||
                OperationEnum.get.getOperationName().equalsIgnoreCase(requestContext.getRequestOverrideMethod()));
    }
}
