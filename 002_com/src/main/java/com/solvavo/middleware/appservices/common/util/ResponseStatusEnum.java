/*
 * Maps three response outcomes to a fixed pair of codes, an HTTP status code and an opstatus code,
 * with each constant overriding both abstract getters to return fixed values. SUCCESS yields 200
 * with opstatus 0, and PARTIAL_SUCCESS yields HTTP 206.
 */
package com.solvavo.middleware.appservices.common.util;

public enum ResponseStatusEnum {

    PARTIAL_SUCCESS {
        @Override
        public int getHttpStatusCodeByResponseStatus() {
            return 206;
        }

        @Override
        public int getOpStatusByResponseStatus() {
            return 500013;
        }
    },
    BULK_RECORD_COMPLETE_FAILURE {
        @Override
        public int getHttpStatusCodeByResponseStatus() {
            return 500014;
        }

        @Override
        public int getOpStatusByResponseStatus() {
            return 500015;
        }
    },
    SUCCESS {
        @Override
        public int getHttpStatusCodeByResponseStatus() {
            return 200;
        }

        @Override
        public int getOpStatusByResponseStatus() {
            return 0;
        }
    };

    public abstract int getOpStatusByResponseStatus();

    public abstract int getHttpStatusCodeByResponseStatus();
}
