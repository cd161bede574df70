package com.solvavo.middleware.appservices.common.util;

import com.solvavo.middleware.appservices.common.constants.AfnConstants;

/**
 * Enum is used to get appservices method response status.
 * This includes httpstatuscode and opstatus code and other attributes as per response status.
 */
public enum BulkRequestStatusEnum {
    /**
     * Each constant pairs an HTTP status with an opstatus, so a new status must override both
     * abstract methods below.
     */
    PARTIAL_SUCCESS{
        /**
         * Returns HttpStatuscode by response status.
         */
        @Override
        public int getHttpStatusCodeByResponseStatus()
        {
            return AfnConstants.HTTP_STATUS_PARTIAL_SUCCESS;
        }
        /**
         * Returns opStatus extracting from response status.
         *
         * @return {@link Integer} the op status
         */
        @Override
        public int getOpStatusByResponseStatus()
        {
            return AfnConstants.OPSTATUS_PARTIAL_SUCCESS;
        }
    },
    
    BULK_RECORD_COMPLETE_FAILURE{
        /**
         * Returns HttpStatuscode by response status.
         */
        @Override
        public int getHttpStatusCodeByResponseStatus()
        {
            // This value is not in the normal HTTP range, so isValidHttpCode in ObjectServiceUtil
            // returns false for it.
            return AfnConstants.HTTP_STATUS_BULK_RECORD_COMPLETE_FAILURE;
        }
    
        /**
         * Returns opStatus extracting from response status.
         *
         * @return {@link Integer} the op status
         */
        @Override
        public int getOpStatusByResponseStatus()
        {
            return AfnConstants.OPSTATUS_BULK_RECORD_COMPLETE_FAILURE;
        }
    },
    
    /**
     * Only this constant yields opstatus 0 and HTTP 200.
     */
    NO_ERROR_STATUS{
        /**
         * Returns HttpStatuscode by response status.
         */
        @Override
        public int getHttpStatusCodeByResponseStatus()
        {
            return AfnConstants.HTTP_STATUS_SUCCESS;
        }
    
        /**
         * Returns opStatus extracting from response status.
         *
         * @return {@link Integer} the op status
         */
        @Override
        public int getOpStatusByResponseStatus()
        {
            return AfnConstants.NO_ERROR_STATUS;
        }
    };
    
    /**
     * Returns opStatus extracting from response status.
     *
     * @return {@link Integer} the op status
     */
    public abstract int getOpStatusByResponseStatus();
    
    /**
     * Gets an HTTP status code in the response map. This HttpStatus is based on response status
     * having one of the enums in {@link BulkRequestStatusEnum}
     * 
     * @return an HTTP status code
     * 
     */
    public abstract int getHttpStatusCodeByResponseStatus();
}
