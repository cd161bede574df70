package com.solvavo.middleware.dataprovider.stub;

import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to handle stubbed data
 * 
 */
public final class StubUtils {

    private StubUtils() {
        //Not to be instantiated
    }

    /**
     * checks if the stubbed response is enabled
     * 
     * @param request
     *            - request object
     * @param configMap
     *            - Stub Configs
     * @return true if stubbed response is enabled
     */
    public static boolean isStubDataProviderEnabled(DataControllerRequest request, Map<String, Object> configMap) {

        // If all stub responses disabled set this to false
        boolean isStubResponseDisabledGlobally = (Boolean) StubConfigProperties.DISABLE_ALL_STUB_RESPONSE
                .getFromConfig();
        // The global switch wins over both the request header and the per-service config.
        if (isStubResponseDisabledGlobally) {
            return false;
        }
        // Get the stub switch from request header
        String stubRequestHeader = request.getHeader("X-Kony-Stub-Request");
        // A non-blank header overrides the config even when it says false; any value other than
        // "true" (case ignored) counts as false, and a missing "stub.response" entry also gives
        // false.
        return StringUtils.isNotBlank(stubRequestHeader) ? Boolean.valueOf(stubRequestHeader)
                : Boolean.valueOf((String) configMap.get("stub.response"));
    }
}
