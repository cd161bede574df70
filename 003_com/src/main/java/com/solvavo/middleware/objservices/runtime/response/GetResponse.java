/*
 * Mutable result of a fetch that callers fill through setters: a live map of response entries,
 * flags for whether more changes remain and whether the download continues, an error message, the
 * last invocation result, a batch size and a running record count. The record count only grows
 * through updateTotalRecords, so one instance can sum counts over several batches.
 */
package com.solvavo.middleware.objservices.runtime.response;

import java.util.HashMap;
import java.util.Map;

public class GetResponse {

    /**
     * Final, and the getter hands out this same map, so callers add entries to it directly.
     */
    private final Map<String, Object> responseMap = new HashMap<>();
    private boolean hasMoreChangesAvailable = false;
    private String errMessage = null;
    private Object lastInvocationResult = null;
    /**
     * Stays -1 unless setBatchSize is called, so a reader can tell a batch size that was never set
     * from a real one.
     */
    private int batchSize = -1;
    private boolean isContinueDownload = false;
    /**
     * Starts at 0 by Java default and is changed only by updateTotalRecords.
     */
    private int totalRecords;

	public Map<String, Object> getResponseMap() {
		return responseMap;
	}

	public boolean isHasMoreChangesAvailable() {
		return hasMoreChangesAvailable;
	}

	public void setHasMoreChangesAvailable(boolean hasMoreChangesAvailable) {
		this.hasMoreChangesAvailable = hasMoreChangesAvailable;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

	public Object getLastInvocationResult() {
		return lastInvocationResult;
	}

	public void setLastInvocationResult(Object lastInvocationResult) {
		this.lastInvocationResult = lastInvocationResult;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public boolean isContinueDownload() {
		return isContinueDownload;
	}

	public void setContinueDownload(boolean continueDownload) {
		isContinueDownload = continueDownload;
	}
    
    public void updateTotalRecords(int records)
    {
    	// Adds to the running total, so records 100 then 50 leave 150; a negative argument lowers
    	// it, and int overflow wraps without error.
    	totalRecords = totalRecords + records;
    }
    
    public int getTotalRecords()
    {
    	return totalRecords;
    }
}
