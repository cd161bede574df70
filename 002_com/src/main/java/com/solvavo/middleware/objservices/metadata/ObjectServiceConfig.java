/*
 * Copies object-service level configuration parameters from application metadata onto a
 * ResponseDto, with one enum constant per parameter. Each constant looks its parameter up by name
 * and writes the value to the matching response field. The static helper runs all of them.
 */
package com.solvavo.middleware.objservices.metadata;

import com.solvavo.middleware.appservices.common.constants.ObjectParamEnum;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;

public enum ObjectServiceConfig {

    /**
     * Looks up the literal "conflict_policy"; if the param is absent, the response field is left
     * untouched.
     */
    conflict_policy {
        @Override
        public void setObjectServiceConfig(ResponseDto responseDto, ApplicationMetadata appMetadata) {
            ConfigParam conflictConfigParam = appMetadata.getConfigParamByParamName("conflict_policy");
            if (conflictConfigParam != null) {
                responseDto.setConflict_policy(conflictConfigParam.getValue());
            }
        }
    },
    /**
     * The only constant that writes a value when its param is missing, setting offline to "false".
     */
    offline {
        @Override
        public void setObjectServiceConfig(ResponseDto responseDto, ApplicationMetadata appMetadata) {
            ConfigParam offlineConfigParam = appMetadata.getConfigParamByParamName(ObjectParamEnum.offline.name());
            String offlineParamValue = (offlineConfigParam != null) ? offlineConfigParam.getValue() : "false";
            responseDto.setOffline(offlineParamValue);
        }
    },
    uploadCache {
        @Override
        public void setObjectServiceConfig(ResponseDto responseDto, ApplicationMetadata appMetadata) {
            ConfigParam uploadCacheConfigParam = appMetadata.getConfigParamByParamName(ObjectParamEnum.uploadCache.name());
            if (uploadCacheConfigParam != null) {
                responseDto.setUploadCache(uploadCacheConfigParam.getValue());
            }
        }
    },
    fileStorage {
        @Override
        public void setObjectServiceConfig(ResponseDto responseDto, ApplicationMetadata appMetadata) {
            // Looks the param up by this constant's own name, so renaming the constant changes
            // which param is read.
            ConfigParam uploadCacheConfigParam = appMetadata.getConfigParamByParamName(name());
            if (uploadCacheConfigParam != null) {
                responseDto.setFileStorage(uploadCacheConfigParam.getValue());
            }
        }
    };


    public abstract void setObjectServiceConfig(ResponseDto responseDto, ApplicationMetadata appMetadata);

    /**
     * Applies every constant, in declaration order, to the same response.
     */
    public static void setObjectServiceConfigToResponseDto(ResponseDto responseDto, ApplicationMetadata appMetadata) {
        for (ObjectServiceConfig objectServiceConfig : values()) {
            objectServiceConfig.setObjectServiceConfig(responseDto, appMetadata);
        }
    }
}
