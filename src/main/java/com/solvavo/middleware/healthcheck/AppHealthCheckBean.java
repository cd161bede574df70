package com.solvavo.middleware.healthcheck;

/**
 * Result of one health check: the message names what was checked (e.g. "Access to Reporting
 * Queue") and the status is "PASSED", "DISABLED", "NOT SUPPORTED" or a "FAILED..." text.
 */
public class AppHealthCheckBean {

    private String healthMessage;
    private String healthStatus;

    public String getHealthMessage() {
        return healthMessage;
    }

    public void setHealthMessage(String healthMessage) {
        this.healthMessage = healthMessage;
    }

    public String getHealthStatus() {
        return healthStatus;
    }

    public void setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
    }

    @Override
    public String toString() {
        return healthMessage + ": " + healthStatus;
    }
}
