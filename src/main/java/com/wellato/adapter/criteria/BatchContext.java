package com.wellato.adapter.criteria;

/**
 * Paging state of a read that returns its records in batches: where the next batch starts and
 * whether there is one.
 */
public abstract class BatchContext {

    /** How batches are addressed. */
    public enum BATCHTYPE {
        /** The backend hands out an opaque pointer (batch id) to the next buffer of records. */
        BUFFER_BASED,
        /** The caller pages with an offset ($skip) and a page size ($top). */
        PAGINATION_BASED
    }

    public abstract BATCHTYPE getBatchType();

    /** Where the next batch starts, as text; null when unknown. */
    public abstract String getBatchPointer();

    public abstract boolean hasMoreBatch();
}
