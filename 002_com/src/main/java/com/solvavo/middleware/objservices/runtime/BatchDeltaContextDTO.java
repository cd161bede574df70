package com.solvavo.middleware.objservices.runtime;

/**
 * Batch part of a delta context, pairing a batch delta value with its batch id.
 */
public class BatchDeltaContextDTO {
    private String bdelta;
    private String batchid;

    /**
     * @return the bdelta
     */
    public String getBdelta() {
        return bdelta;
    }

    /**
     * @param bdelta the bdelta to set
     */
    public void setBdelta(String bdelta) {
        this.bdelta = bdelta;
    }

    /**
     * @return the batchid
     */
    public String getBatchid() {
        return batchid;
    }

    /**
     * @param bid the batchid to set
     */
    public void setBatchid(String bid) {
        this.batchid = bid;
    }
    
    
    

}
