package com.wellato.adapter.criteria;

/**
 * Buffer based batching: the backend returns a batch id (pointer) for the next buffer and says
 * whether more records are available.
 */
public class BufferBatchContext extends BatchContext {

    /** Buffer size used when the caller asks for none. */
    public static final long DEFAULT_BUFFER_SIZE = 500L;

    private volatile String batchPointer;
    private volatile long bufferSize = DEFAULT_BUFFER_SIZE;
    private volatile boolean moreBufferAvailable;

    public BufferBatchContext() {
    }

    public BufferBatchContext(String batchPointer, long bufferSize) {
        this.batchPointer = batchPointer;
        this.bufferSize = bufferSize;
    }

    @Override
    public BATCHTYPE getBatchType() {
        return BATCHTYPE.BUFFER_BASED;
    }

    @Override
    public String getBatchPointer() {
        return batchPointer;
    }

    public void setBatchPointer(String batchPointer) {
        this.batchPointer = batchPointer;
    }

    public long getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(long bufferSize) {
        this.bufferSize = bufferSize;
    }

    public boolean isMoreBufferAvailable() {
        return moreBufferAvailable;
    }

    public void setMoreBufferAvailable(boolean moreBufferAvailable) {
        this.moreBufferAvailable = moreBufferAvailable;
    }

    @Override
    public boolean hasMoreBatch() {
        return moreBufferAvailable;
    }
}
