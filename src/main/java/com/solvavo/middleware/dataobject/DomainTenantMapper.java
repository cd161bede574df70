package com.solvavo.middleware.dataobject;

import java.io.Serializable;

/**
 * The tenant a request belongs to, as resolved from the domain the request was sent to.
 */
public class DomainTenantMapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String domain;
    private final String tenant;

    public DomainTenantMapper(String domain, String tenant) {
        this.domain = domain;
        this.tenant = tenant;
    }

    public String getDomain() {
        return domain;
    }

    public String getTenant() {
        return tenant;
    }

    @Override
    public String toString() {
        return domain + " -> " + tenant;
    }
}
