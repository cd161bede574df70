package com.wellato.component.service.common;

import java.util.Map;

import com.solvavo.middleware.api.ServicesManager;

/**
 * What is needed to call a service of the application from a component: the services manager of the
 * request, the service, version, operation and object, and the inputs, attributes, headers and session of the
 * call.
 */
public class ServiceInfo {

    private final ServicesManager servicesManager;
    private final String serviceId;
    private final String version;
    private final String operation;
    private final String objectId;
    private Map<String, Object> inputMap;
    private Map<String, Object> attributeMap;
    private Map<String, String> headersMap;
    private Map<String, Object> sessionMap;

    /**
     * @param servicesManager services manager of the current request
     * @param serviceId the service (application) id
     * @param version the service version
     * @param operation the operation (an operation name of an object service, e.g. "get")
     * @param objectId the object, for object services
     */
    public ServiceInfo(final ServicesManager servicesManager, final String serviceId, final String version,
            final String operation, final String objectId) {
        this.servicesManager = servicesManager;
        this.serviceId = serviceId;
        this.version = version;
        this.operation = operation;
        this.objectId = objectId;
    }

    ServicesManager getServicesManager() {
        return servicesManager;
    }

    String getServiceId() {
        return serviceId;
    }

    String getVersion() {
        return version;
    }

    String getOperation() {
        return operation;
    }

    String getObjectId() {
        return objectId;
    }

    Map<String, Object> getInputMap() {
        return inputMap;
    }

    public void setInputMap(final Map<String, Object> inputMap) {
        this.inputMap = inputMap;
    }

    Map<String, Object> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(final Map<String, Object> attributeMap) {
        this.attributeMap = attributeMap;
    }

    Map<String, String> getHeadersMap() {
        return headersMap;
    }

    public void setHeadersMap(final Map<String, String> headersMap) {
        this.headersMap = headersMap;
    }

    Map<String, Object> getSessionMap() {
        return sessionMap;
    }

    public void setSessionMap(final Map<String, Object> sessionMap) {
        this.sessionMap = sessionMap;
    }
}
