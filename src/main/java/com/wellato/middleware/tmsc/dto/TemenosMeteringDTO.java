/*
 * Holds a metric id, a metric value and an HTTP status code. Each is fixed once by the constructor
 * and only read back through its getter, and nothing here checks or alters them.
 */
package com.wellato.middleware.tmsc.dto;

/**
 * The answer of the metering service to one submitted metric.
 */
public class TemenosMeteringDTO {

    private final String metricId;
    private final int metricValue;
    private final int httpResponseStatusCode;

    public TemenosMeteringDTO(String metricId, int metricValue, int httpResponseStatusCode) {
        this.metricId = metricId;
        this.metricValue = metricValue;
        this.httpResponseStatusCode = httpResponseStatusCode;
    }

    public String getMetricId() {
        return metricId;
    }

    public int getMetricValue() {
        return metricValue;
    }

    public int getHttpResponseStatusCode() {
        return httpResponseStatusCode;
    }
}
