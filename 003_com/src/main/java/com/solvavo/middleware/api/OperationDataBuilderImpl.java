/*
 * Fluent builder that assembles OperationData for either an integration service or an object
 * service, chosen by whether an object id was given. build fills in the basic identifiers and
 * creates a temporary RequestContext from the same fields. It validates that context with the
 * matching validator and looks up the target Service in the context's app metadata. That Service
 * supplies the security level and, for integration services only, the output wrapper. buildQuietly
 * wraps build and, if anything fails, falls back to an unvalidated OperationData that carries only
 * the raw identifiers.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationDataBuilderImpl implements OperationDataBuilder {

    private static final Logger LOGGER = LogManager.getLogger(OperationDataBuilderImpl.class);

    /**
     * Serves both as the source of the runtime version when none was set and as the cache handed
     * to the request context.
     */
    private AppCache appCache;

    private String serviceId;

    private String version;

    private String operationId;

    private String objectId;

    private final String httpMethod;

    /**
     * Optional; it is only consulted to set the request context's default operation.
     */
    private OperationsEnum operation;

    public OperationDataBuilderImpl(AppCache appCache, String httpMethod) {
        this.appCache = appCache;
        this.httpMethod = httpMethod;
    }

    @Override
    public OperationDataBuilder withServiceId(String serviceIdInput) {
        this.serviceId = serviceIdInput;
        return this;
    }

    @Override
    public OperationDataBuilder withOperationId(String operationIdInput) {
        this.operationId = operationIdInput;
        return this;
    }

    @Override
    public OperationDataBuilder withObjectId(String objectIdInput) {
        this.objectId = objectIdInput;
        return this;
    }

    @Deprecated
    public OperationDataBuilder withOperation(OperationsEnum operationEnum) {
        this.operation = operationEnum;
        return this;
    }

    public String getVersion() {
        return this.version;
    }

    @Deprecated
    public String getVerison() {
        return getVersion();
    }

    @Override
    public OperationDataBuilder withVersion(String appVersion) {
        this.version = appVersion;
        return this;
    }

    @Deprecated
    public OperationDataBuilder withVerison(String appVersion) {
        return withVersion(appVersion);
    }

    public String getHttpMethod() {
        return this.httpMethod;
    }

    public OperationData build() throws AppRegistryException {
        LOGGER.debug("Inside build()");

        OperationData serviceDataObject = new OperationData();
        serviceDataObject.setServiceId(serviceId);
        serviceDataObject.setOperationId(operationId);
        serviceDataObject.setObjectId(objectId);
        serviceDataObject.setVersion(getVersionInternal());
        serviceDataObject.setHttpMethod(httpMethod);

        RequestContext requestContext = getRequestContext();
        // Starts as the operation id, because getRequestContext stores operationId as the
        // context's service id.
        String serviceIdFromRequestContext = requestContext.getServiceId();
        if (isObjectService()) {
            // For an object service, the real service id comes from the operation mapping. For
            // example, objectId "Customer" with operationId "get" takes the mapping for
            // "Customer", then its "get" entry, and uses that entry's service id. A null app
            // metadata keeps the operation id. Any exception here leaves build, and buildQuietly
            // catches it.
            serviceIdFromRequestContext = requestContext.getAppMetadata() != null
                    ? ((Operationmapping) requestContext.getAppMetadata()
                            .getOperatonMapingByObjectId(objectId)
                            .get(operationId))
                            .getServiceid()
                    : serviceIdFromRequestContext;
            new ObjectServiceRequestValidator().validateRequest(requestContext);
        } else {
            new IntegrationRequestValidator().validateRequest(requestContext);
            // Only integration services receive an output wrapper; object services leave it unset.
            // The integration validator runs before the Service lookup.
            serviceDataObject.setServiceOutputWrapper(
                    new ServiceOutputWrapper(getService(requestContext, serviceIdFromRequestContext).getServiceOutput()));
        }

        // Setting securityLevel.
        serviceDataObject.setSecurityLevel(
                OperationSecurityLevel.fromString(getService(requestContext, serviceIdFromRequestContext).getSecurity()));

        return serviceDataObject;
    }

    @Override
    public OperationData buildQuietly() {
        LOGGER.debug("Inside buildQuietly()");
        try {
            return build();
        } catch (Exception e) {
            LOGGER.debug("Error while validating service details", e);
            OperationData serviceDataObject = new OperationData();
            serviceDataObject.setServiceId(serviceId);
            serviceDataObject.setOperationId(operationId);
            serviceDataObject.setObjectId(objectId);
            serviceDataObject.setVersion(version);
            serviceDataObject.setHttpMethod(httpMethod);
            return serviceDataObject;
        }
    }

    /**
     * Field roles shift here: the builder's serviceId becomes the context's app id, and its
     * operationId becomes the context's service id.
     */
    private RequestContext getRequestContext() {
        RequestContext requestContext = new RequestContext();
        requestContext.setAppId(serviceId);
        requestContext.setServiceId(operationId);
        requestContext.setApiVersion(getVersionInternal());
        requestContext.setObjectId(objectId);
        if (operation != null) {
            requestContext.setDefaultOperation(operation.name());
        }
        requestContext.setAppCache(appCache);
        return requestContext;
    }

    private String getVersionInternal() {
        // An explicit version wins; otherwise the runtime version is read from appCache for the
        // app named by serviceId. Both build and getRequestContext use this, so they agree on the
        // version.
        return version != null ? version : MiddlewareUtils.getRuntimeVersion(appCache, serviceId);
    }

    /**
     * Any non-null object id, even an empty string, makes the request an object service.
     */
    private boolean isObjectService() {
        return objectId != null;
    }

    /**
     * getAppMetadata() is dereferenced without a check, so a context without metadata throws here;
     * within buildQuietly that leads to the fallback object.
     */
    private static Service getService(RequestContext requestContext, String serviceId) {
        return requestContext.getAppMetadata().getService(serviceId);
    }
}
