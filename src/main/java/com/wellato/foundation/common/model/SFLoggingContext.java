package com.wellato.foundation.common.model;

/**
 * What a data foundation request logs with: the service (object service name) and the request id.
 */
public class SFLoggingContext {

    private final String serviceId;
    private final String requestId;

    public SFLoggingContext(String serviceId, String requestId) {
        this.serviceId = serviceId;
        this.requestId = requestId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "[service=" + serviceId + ", requestId=" + requestId + "]";
    }
}
