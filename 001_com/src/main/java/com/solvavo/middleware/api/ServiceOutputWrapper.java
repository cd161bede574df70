/*
 * Exposes the headers, params, datasets and records of a registry ServiceOutput as read-only
 * lists, so callers can inspect an operation's declared output without changing it.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.ServiceOutput;

import java.util.Collections;
import java.util.List;

public class ServiceOutputWrapper {
    private com.solvavo.middleware.registry.vo.ServiceOutput serviceOutput;

    public ServiceOutputWrapper(ServiceOutput serviceOutput) {
        this.serviceOutput = serviceOutput;
    }

    /**
     * Each getter returns a read-only view rather than a copy. Later changes to the underlying
     * list still show through, and a null list makes the call throw NullPointerException.
     */
    public List<Header> getHeaders() {
        return Collections.unmodifiableList(serviceOutput.getHeaders());
    }

    public List<Param> getParams() {
        return Collections.unmodifiableList(serviceOutput.getParams());
    }

    public List<Dataset> getDatasets() {
        return Collections.unmodifiableList(serviceOutput.getDatasets());
    }

    public List<Record> getRecords() {
        return Collections.unmodifiableList(serviceOutput.getRecords());
    }
}
