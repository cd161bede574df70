package com.solvavo.middleware.request.builder;

/**
 * Totals of a download: records sent, records to put (create or update) and to delete, and the
 * largest delta context value seen (null when no record had one).
 */
public class SummaryBean {

    private long totalCount;
    private long putCount;
    private long deleteCount;
    private Long maxDeltaContextValue;

    public long getTotalCount() {
        return totalCount;
    }

    public void incrementTotalCount() {
        totalCount++;
    }

    public long getPutCount() {
        return putCount;
    }

    public void incrementPutCount() {
        putCount++;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public void incrementDeleteCount() {
        deleteCount++;
    }

    public Long getMaxDeltaContextValue() {
        return maxDeltaContextValue;
    }

    public void setMaxDeltaContextValue(Long maxDeltaContextValue) {
        this.maxDeltaContextValue = maxDeltaContextValue;
    }
}
