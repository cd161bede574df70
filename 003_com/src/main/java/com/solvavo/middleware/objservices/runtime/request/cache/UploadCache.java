/*
 * Holds one cached entry: the response text, whether it was an error, and when the request was
 * first seen.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

public class UploadCache {

    /**
     * buildCache fills this from the firsthittime column; the update and delete paths pick their
     * table from this value's day.
     */
    public UploadCache(long firstRequestHitTime) {
        this.firstRequestHitTime = firstRequestHitTime;
    }

    /**
     * buildCache never sets this, so entries read from the database leave it null.
     */
    private String requestHash;
    private Object response;
    private boolean isErrorResponse;
    private long firstRequestHitTime;

    public String getRequestHash() {
        return requestHash;
    }

    public void setRequestHash(String requestHash) {
        this.requestHash = requestHash;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }

    public boolean isErrorResponse() {
        return isErrorResponse;
    }

    public void setErrorResponse(boolean errorResponse) {
        isErrorResponse = errorResponse;
    }

    public long getFirstRequestHitTime() {
        return firstRequestHitTime;
    }

    public void setFirstRequestHitTime(long firstRequestHitTime) {
        this.firstRequestHitTime = firstRequestHitTime;
    }
}
