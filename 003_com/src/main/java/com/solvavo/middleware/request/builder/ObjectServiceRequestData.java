/*
 * Request data for object services that carries the input rows, an abort policy, an upload
 * checksum and a service id. The app id accessors are overridden to read and write that same
 * service id field. So setAppId and setObjectServiceId store into one field, and getAppId returns
 * it rather than anything held by the parent.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.ArrayList;
import java.util.List;

public class ObjectServiceRequestData extends RequestData {

    private List<Row> rowList;
    private AbortPolicy abortPolicy;
    private String objectServiceId;
    private String uploadChecksum;

    public ObjectServiceRequestData(ApplicationMetadata appMetadata) {
        super(appMetadata);
        rowList = new ArrayList<Row>();
    }

    /**
     * Replaces the list outright, so later addRow calls append to the list the caller passed in.
     */
    void setRowElement(List<Row> rows) {
        this.rowList = rows;
    }

    public List<Row> getRowList() {
        return rowList;
    }

    void addRow(Row row) {
        rowList.add(row);
    }

    void setAbortPolicy(AbortPolicy abortPolicy) {
        this.abortPolicy = abortPolicy;
    }

    public AbortPolicy getAbortPolicy() {
        return abortPolicy;
    }

    void setObjectServiceId(String objectServiceIdInput) {
        this.objectServiceId = objectServiceIdInput;
    }

    @Override
    public String getAppId() {
        return objectServiceId;
    }

    @Override
    public void setAppId(String objectServiceIdInput) {
        this.objectServiceId = objectServiceIdInput;
    }

    public String getUploadChecksum() {
        return uploadChecksum;
    }

    public void setUploadChecksum(String uploadChecksum) {
        this.uploadChecksum = uploadChecksum;
    }
}
