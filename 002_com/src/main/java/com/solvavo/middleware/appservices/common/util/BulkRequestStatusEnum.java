package com.solvavo.middleware.appservices.common.util;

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
            return 206;
        }
        /**
         * Returns opStatus extracting from response status.
         *
         * @return {@link Integer} the op status
         */
        @Override
        public int getOpStatusByResponseStatus()
        {
            return 500013;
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
            return 500014;
        }
    
        /**
         * Returns opStatus extracting from response status.
         *
         * @return {@link Integer} the op status
         */
        @Override
        public int getOpStatusByResponseStatus()
        {
            return 500015;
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
            return 200;
        }
    
        /**
         * Returns opStatus extracting from response status.
         *
         * @return {@link Integer} the op status
         */
        @Override
        public int getOpStatusByResponseStatus()
        {
            return 0;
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
