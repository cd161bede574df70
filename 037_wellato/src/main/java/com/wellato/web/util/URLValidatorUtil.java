/*
 * Checks request parameters and reads the app name from a request path.
 * validateAgainstWhitelistConfig fails the request when a configured key carries a value that is
 * not in its allowed list, and it returns the parameters whose keys are not configured.
 * performGenericFileInclusionValidation passes every key and value to validate, which rejects
 * "://" and "../". getAppName returns the first path segment after the context path. The methods
 * share only the logger.
 */
package com.wellato.web.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.web.exception.URLValidationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is utility class for URL validation.
 */
public final class URLValidatorUtil {

    private static final Logger LOGGER = LogManager.getLogger(URLValidatorUtil.class);

    private URLValidatorUtil() {
        // prevent instantiation of class
    }

    /**
     * This method validates given key and value of request params against whitelist configuration.
     * 
     * @param requestParams
     * @param whitelistedParams
     * @return non-whitelisted request params
     * @throws URLValidationException
     */
    public static Map<String, String[]> validateAgainstWhitelistConfig(Map<String, String[]> requestParams,
            JsonObject whitelistedParams) throws URLValidationException {
        // Unconfigured keys are collected here with their original value arrays.
        Map<String, String[]> nonWhitelistedParams = new HashMap<>();
        LOGGER.debug("Iterating through param values and comparing with whitelisted values.");
        for (Map.Entry<String, String[]> reqParam : requestParams.entrySet()) {
            // validating param key against whitelisted params
            String reqParamKey = reqParam.getKey();
            String[] reqParamValue = reqParam.getValue();
            if (whitelistedParams.has(reqParamKey)) {
                // Each configured key must map to a JSON array, because Gson's getAsJsonArray
                // throws IllegalStateException for any other element.
                JsonArray whitelistedParamValues = whitelistedParams.get(reqParamKey).getAsJsonArray();
                // validating param value against whitelisted values
                for (String value : reqParamValue) {
                    // Matching uses exact JsonPrimitive equality, so with {"lang":["en","fr"]} the
                    // value "EN" fails. One bad value fails the whole map.
                    if (!whitelistedParamValues.contains(new JsonPrimitive(value))) {
                        LOGGER.error("Value {} for key {} is not matching with whitelist configuration.", value,
                                reqParamKey);
                        throw new URLValidationException("Value is not matching with whitelist configuration.");
                    }
                }
            } else {
                LOGGER.debug("Key {} does not exist in the whitelist.", reqParamKey);
                // With that config, {lang:[en], q:[x]} returns {q:[x]}.
                nonWhitelistedParams.put(reqParamKey, reqParamValue);
            }
        }
        return nonWhitelistedParams;
    }

    /**
     * This method validates request params against generic file inclusion.
     * 
     * @param requestParams
     * @throws URLValidationException
     */
    public static void performGenericFileInclusionValidation(Map<String, String[]> requestParams)
            throws URLValidationException {
        for (Map.Entry<String, String[]> reqParam : requestParams.entrySet()) {
            // Keys are checked as well as values, and the first offending string throws.
            validate(reqParam.getKey());
            for (String value : reqParam.getValue()) {
                validate(value);
            }
        }
    }

    public static void validate(String requestParam) throws URLValidationException {
        if (requestParam.contains("://") || requestParam.contains("../")) {
            LOGGER.error("Param {} contains invalid sequences.", requestParam);
            throw new URLValidationException();
        }
    }

    public static String getAppName(String requestURI, String contextPath) {
        LOGGER.debug("Reading app name from request.");
        // replaceFirst treats contextPath + "/" as a regex. For URI "/ctx/myapp/page" with context
        // "/ctx", this leaves "myapp/page" and returns "myapp".
        String[] requestVal = requestURI.replaceFirst(contextPath + "/", "").split("/");
        // split drops trailing empty strings, so null is returned only when the remainder is all
        // slashes, while an empty remainder gives "".
        return requestVal.length > 0 ? requestVal[0] : null;
    }
}
