/*
 * Stand-in: a small replacement for the outside licence library (no registry serves it). The real
 * library's licence format and signature check are not available, so this stand-in can verify no licence:
 * it ALWAYS refuses. It never makes, reads or accepts a key, every check answers false, and the licence
 * details can not be read because no licence was ever accepted.
 */
package com.solvavo.licensing.middleware;

import java.util.Date;

import org.apache.log4j.Logger;

import com.solvavo.licensing.utils.LogUtil;

import dev.entities.Customer;

public class LicensingMiddleware {

    private static final String REFUSAL = "the licence library is not present in this build; no licence can be verified";

    private final String licenseFilePath;
    private final boolean online;

    public LicensingMiddleware(final String licenseFilePath, final boolean online) {
        this.licenseFilePath = licenseFilePath;
        this.online = online;
    }

    /** Always false: no licence can be verified without the real library. */
    public boolean isClientLicensed(final String appId) {
        log().error("Licence check refused for " + licenseFilePath + " (online=" + online + "): " + REFUSAL);
        return false;
    }

    /** Always false: no licence is activated, whatever the customer details. */
    public boolean useThisLicense(final String licenseFilePath, final Customer customer, final String appId) {
        log().error("Licence activation refused for " + licenseFilePath + ": " + REFUSAL);
        return false;
    }

    public String getAppId() {
        throw refused();
    }

    public String getClientName() {
        throw refused();
    }

    public Date getIssueDate() {
        throw refused();
    }

    public Date getExpireDate() {
        throw refused();
    }

    public long getWarningPeriodInDays() {
        throw refused();
    }

    public long getMaxSession() {
        throw refused();
    }

    public long getSessionUpdateCount() {
        throw refused();
    }

    public String getUrl() {
        throw refused();
    }

    public String getLicenseType() {
        throw refused();
    }

    public String getDependentValue() {
        throw refused();
    }

    public String getDeploymentType() {
        throw refused();
    }

    private static IllegalStateException refused() {
        return new IllegalStateException("No licence was accepted: " + REFUSAL);
    }

    private static Logger log() {
        return LogUtil._logger != null ? LogUtil._logger : Logger.getLogger(LicensingMiddleware.class);
    }
}
