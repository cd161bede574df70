/*
 * Collects service, operation, object and version identifiers through chained setters and builds
 * an OperationData from them. build copies the identifiers and makes a RequestContext from them.
 * It then validates that context with the object-service validator when an object id is set, or
 * with the integration validator otherwise. It looks up the service's security level in the app
 * metadata; integration services also get a wrapper around the service output. buildQuietly
 * returns a bare OperationData with the identifiers when build throws. A version that was never
 * set is taken from the app cache's runtime version.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;
import com.solvavo.middleware.utilities.MiddlewareUtils;

public class OperationDataBuilderImpl implements OperationDataBuilder {

    private static final Logger LOGGER = Logger.getLogger(OperationDataBuilderImpl.class);

    private AppCache appCache;
    private String serviceId;
    private String version;
    private String operationId;
    private String objectId;
    private final String httpMethod;
    /**
     * Set only through the deprecated withOperation and used as the context's default operation
     * when present.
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
    public OperationDataBuilder withOperation(OperationsEnum operationEnum){
        this.operation = operationEnum;
        return this;
    }

    public String getVersion() {
        return version;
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
        return httpMethod;
    }

    /**
     * The resulting security level and output wrapper both depend on app metadata found through
     * the context built from these fields.
     */
    public OperationData build() throws AppRegistryException {
        LOGGER.D().debugLog(Logger.T, "Inside build()");
        OperationData serviceDataObject = new OperationData();
        serviceDataObject.setServiceId(serviceId);
        serviceDataObject.setOperationId(operationId);
        serviceDataObject.setObjectId(objectId);
        // Uses the resolved version, so a builder without a version still gets the runtime version
        // here.
        serviceDataObject.setVersion(getVersionInternal());
        serviceDataObject.setHttpMethod(httpMethod);

        RequestContext requestContext = getRequestContext();
        // Starts as the operation id, because getRequestContext stores operationId as the
        // context's service id.
        String serviceIdFromRequestContext = requestContext.getServiceId();

        if (isObjectService()) {
            // With app metadata present, the service id is replaced by the one mapped for this
            // operation under the object; for example, object "Accounts" and operation "getAll"
            // give the service id of that mapping.
            serviceIdFromRequestContext = requestContext.getAppMetadata() != null
                    ? requestContext.getAppMetadata().getOperatonMapingByObjectId(objectId)
                            .get(operationId).getServiceid()
                    : serviceIdFromRequestContext;
            ObjectServiceRequestValidator objSvcRequestValidator = new ObjectServiceRequestValidator();
            objSvcRequestValidator.validateRequest(requestContext);
        } else {
            IntegrationRequestValidator integSvcRequestValidator = new IntegrationRequestValidator();
            integSvcRequestValidator.validateRequest(requestContext);
            serviceDataObject.setServiceOutputWrapper(
                    new ServiceOutputWrapper(getService(requestContext, serviceIdFromRequestContext).getServiceOutput()));
        }
        // Both branches look up security with the same service id, resolved above for object
        // services.
        serviceDataObject.setSecurityLevel(OperationSecurityLevel
                .fromString(getService(requestContext, serviceIdFromRequestContext).getSecurity()));
        return serviceDataObject;
    }

    @Override
    public OperationData buildQuietly() {
        LOGGER.D().debugLog(Logger.T, "Inside buildQuietly()");
        try {
            return build();
        } catch (Exception e) {
            // Any failure, including validation or lookup errors, is logged at debug level only.
            LOGGER.D().debugLog(Logger.T, "Error while validating service details", e);
            OperationData serviceDataObject = new OperationData();
            serviceDataObject.setServiceId(serviceId);
            serviceDataObject.setOperationId(operationId);
            serviceDataObject.setObjectId(objectId);
            // Uses the raw field, so this fallback keeps a null version instead of the runtime
            // one.
            serviceDataObject.setVersion(version);
            serviceDataObject.setHttpMethod(httpMethod);
            return serviceDataObject;
        }
    }

    private RequestContext getRequestContext() {
        RequestContext requestContext = new RequestContext();
        // Builder fields map one level up: the service id becomes the app id, and the operation id
        // becomes the service id.
        requestContext.setAppId(serviceId);
        requestContext.setServiceId(operationId);
        requestContext.setApiVersion(getVersionInternal());
        requestContext.setObjectId(objectId);
        if(null != operation){
            requestContext.setDefaultOperation(operation.name());
        }
        requestContext.setAppCache(appCache);
        return requestContext;
    }

    private String getVersionInternal() {
        return null != version ? version : MiddlewareUtils.getRuntimeVersion(appCache, serviceId); // If version is
                                                                                                 // not set, pick from
                                                                                                 // AppCache.
    }

    /**
     * An object id, even an empty one, makes the build treat the call as an object service.
     */
    private boolean isObjectService() {
        return objectId != null;
    }

    /**
     * Reads the context's app metadata directly, so it needs metadata to be present for the given
     * service id.
     */
    private static Service getService(RequestContext requestContext, String serviceId) {
        return requestContext.getAppMetadata().getService(serviceId);
    }
}
