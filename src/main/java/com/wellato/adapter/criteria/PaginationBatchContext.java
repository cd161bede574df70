/*
 * Keeps offset paging state as volatile longs and a flag, so each read sees the latest write from
 * any thread. The pointer is exposed as text through the BatchContext contract. hasMoreBatch
 * reports only what setMorePages last stored.
 */
package com.wellato.adapter.criteria;

/**
 * Offset based paging: the pointer is the number of records to skip, the page size the number to
 * return.
 */
public class PaginationBatchContext extends BatchContext {

    private volatile long batchPointer;
    private volatile long pageSize;
    /**
     * Starts false, so hasMoreBatch answers false until a caller sets it.
     */
    private volatile boolean morePages;

    public PaginationBatchContext(long batchPointer, long pageSize) {
        this.batchPointer = batchPointer;
        this.pageSize = pageSize;
    }

    @Override
    public BATCHTYPE getBatchType() {
        return BATCHTYPE.PAGINATION_BASED;
    }

    @Override
    public String getBatchPointer() {
        // For example, a pointer of 200 gives "200"; this is never null, unlike the unknown case
        // the base contract allows.
        return String.valueOf(batchPointer);
    }

    public long getBatchPointerLong() {
        return batchPointer;
    }

    public void setBatchPointer(long batchPointer) {
        this.batchPointer = batchPointer;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public void setMorePages(boolean morePages) {
        this.morePages = morePages;
    }

    @Override
    public boolean hasMoreBatch() {
        return morePages;
    }
}
