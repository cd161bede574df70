package com.wellato.middleware.dbcommons.entity;

import java.io.Serializable;

/**
 * How much storage a tenant uses of its limit (kept in the cache under
 * "&lt;tenant&gt;.tenantStorageDetail").
 */
public class TenantStorageDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Size limit meaning "no limit". */
    public static final double SIZE_UNLIMITED = -1;

    private String tenantId;
    private double sizeUsed;
    private double sizeLimit = SIZE_UNLIMITED;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public double getSizeUsed() {
        return sizeUsed;
    }

    public void setSizeUsed(double sizeUsed) {
        this.sizeUsed = sizeUsed;
    }

    /**
     * The limit, in the unit of the used size; -1 for no limit.
     */
    public double getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(double sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * Used size as a percentage of the limit; 0 without a (positive) limit.
     */
    public double getPercentage() {
        return sizeLimit > 0 ? sizeUsed * 100 / sizeLimit : 0;
    }
}
