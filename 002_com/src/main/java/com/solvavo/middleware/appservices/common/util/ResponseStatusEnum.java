/*
 * Pairs each response outcome (partial success, complete bulk-record failure and success) with an
 * HTTP status code and an opstatus value read from AfnConstants. Each constant overrides both
 * abstract getters.
 */
package com.solvavo.middleware.appservices.common.util;

import com.solvavo.middleware.appservices.common.constants.AfnConstants;

public enum ResponseStatusEnum {

    PARTIAL_SUCCESS {
        @Override
        public int getHttpStatusCodeByResponseStatus() {
            return AfnConstants.HTTP_STATUS_PARTIAL_SUCCESS;
        }

        @Override
        public int getOpStatusByResponseStatus() {
            return AfnConstants.OPSTATUS_PARTIAL_SUCCESS;
        }
    },
    BULK_RECORD_COMPLETE_FAILURE {
        @Override
        public int getHttpStatusCodeByResponseStatus() {
            return AfnConstants.HTTP_STATUS_BULK_RECORD_COMPLETE_FAILURE;
        }

        @Override
        public int getOpStatusByResponseStatus() {
            return AfnConstants.OPSTATUS_BULK_RECORD_COMPLETE_FAILURE;
        }
    },
    SUCCESS {
        @Override
        public int getHttpStatusCodeByResponseStatus() {
            return AfnConstants.HTTP_STATUS_SUCCESS;
        }

        @Override
        public int getOpStatusByResponseStatus() {
            // Success reports opstatus NO_ERROR_STATUS rather than a dedicated success constant.
            return AfnConstants.NO_ERROR_STATUS;
        }
    };

    public abstract int getOpStatusByResponseStatus();

    public abstract int getHttpStatusCodeByResponseStatus();
}
