package com.solvavo.middleware.request.builder;

/**
 * What a bulk upload does with the rows after a row fails: abort the rest, or go on with the rows
 * that do not depend on a failed one.
 */
public interface AbortPolicy {

    /**
     * @return true when the row may still be sent to the backend
     */
    boolean canProcessRequest(ObjectServiceResponseData objectServiceResponseData, Row currentRow);

    /**
     * Records a row whose request failed.
     */
    void processFailedResponse(ObjectServiceResponseData objectServiceResponseData, Row requestRow);
}
