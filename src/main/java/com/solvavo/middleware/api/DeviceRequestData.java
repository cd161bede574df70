package com.solvavo.middleware.api;

/**
 * What the device sent with a request (request id, device id, reporting params, cache id), handed to the
 * services manager of that request.
 */
public class DeviceRequestData {

    private String requestId;
    private String deviceId;
    private String reportingParams;
    private String cacheId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setReportingParams(String reportingParams) {
        this.reportingParams = reportingParams;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }
}
