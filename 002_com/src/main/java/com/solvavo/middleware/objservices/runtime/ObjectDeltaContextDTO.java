package com.solvavo.middleware.objservices.runtime;

/**
 * Delta context for one object: its own delta value plus an optional batch delta context, both
 * null until set.
 */
public class ObjectDeltaContextDTO {
    
    private String delta = null;
    
    private BatchDeltaContextDTO bc = null;

    /**
     * @return the delta
     */
    public String getDelta() {
        return delta;
    }

    /**
     * @param delta the delta to set
     */
    public void setDelta(String delta) {
        this.delta = delta;
    }

    /**
     * @return the bc
     */
    public BatchDeltaContextDTO getBc() {
        return bc;
    }

    /**
     * @param bc the bc to set
     */
    public void setBc(BatchDeltaContextDTO bc) {
        this.bc = bc;
    }
    

}
