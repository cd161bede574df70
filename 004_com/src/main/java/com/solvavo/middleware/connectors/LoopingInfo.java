/*
 * Resolves the settings for a looping connector call: the execution type, a dependent tag/value
 * pair and a loop count. parseFromConfig must run first. It prefers request parameters over the
 * config map and accepts both the "dependant" and "dependent" spellings. It rejects a setup that
 * has neither a non-negative loop count nor a complete tag/value pair. updateFromPreprocessor then
 * lets input-map entries replace those values, consuming the keys it reads, and applies the client
 * maximum only to a loop count taken from a request or input map.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.TypeConverter;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

//This class does the parsing and storing of values from config and connector input
public class LoopingInfo {

    private static final Logger LOGGER = Logger.getLogger(LoopingInfo.class);

    private static final String DEPENDANT_TAG = "dependant_tag";
    private static final String DEPENDANT_VALUE = "dependant_value";
    private static final String DEPENDENT_TAG = "dependent_tag";
    private static final String DEPENDENT_VALUE = "dependent_value";
    private static final String EXEC_TYPE = "exec_type";
    private static final String LOOP_COUNT = "loop_count";
    private static final String ALLOW_LOOP_COUNT_FROM_CLIENT = "allow_loop_count_from_client";
    private static final String MAX_LOOP_COUNT_FROM_CLIENT = "max_loop_count_from_client";

    private String execType;

    private String dependentTag;
    private String dependentValue;

    private int loopCount;
    private int maxLoopCount;
    private boolean allowOverriddingLoopCount;
    private boolean loopCountWasOverridden;

    public String getExecType() {
        return execType;
    }

    public String getDependentTag() {
        return dependentTag;
    }

    public String getDependentValue() {
        return dependentValue;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void parseFromConfig(Map<String, Object> configMap, DataControllerRequest request) throws ConnectorException {
        // Uses "Sequential" when the config has no non-blank exec_type.
        execType = getFirstNonBlank((String) configMap.get(EXEC_TYPE), "Sequential");

        // The first non-blank value wins, in this order: request "dependant", request "dependent",
        // config "dependant", config "dependent". If all are blank, the field is null.
        dependentTag = getFirstNonBlank(request.getParameter(DEPENDANT_TAG), request.getParameter(DEPENDENT_TAG),
                (String) configMap.get(DEPENDANT_TAG), (String) configMap.get(DEPENDENT_TAG));

        dependentValue = getFirstNonBlank(request.getParameter(DEPENDANT_VALUE), request.getParameter(DEPENDENT_VALUE),
                (String) configMap.get(DEPENDANT_VALUE), (String) configMap.get(DEPENDENT_VALUE));

        // -1 is the default passed to the converter and serves as the "no count" marker for the
        // check at the end.
        loopCount = TypeConverter.toType((String) configMap.get(LOOP_COUNT), Integer.class, -1);

        // With no configured maximum, the limit is Integer.MAX_VALUE, so no overridden count can
        // exceed it.
        maxLoopCount = TypeConverter.toType((String) configMap.get(MAX_LOOP_COUNT_FROM_CLIENT), Integer.class, Integer.MAX_VALUE);
        allowOverriddingLoopCount = TypeConverter.toType((String) configMap.get(ALLOW_LOOP_COUNT_FROM_CLIENT), Boolean.class, true);
        // Resetting the flag keeps a reused instance from carrying an earlier override into the
        // maximum check.
        loopCountWasOverridden = false;
        String loopCountParam = request.getParameter(LOOP_COUNT);
        try {
            if (allowOverriddingLoopCount && StringUtils.isNotBlank(loopCountParam)) {
                // If the parameter is non-numeric, such as "abc", parseInt throws before the flag
                // is set, so the config count stays in effect.
                loopCount = Integer.parseInt(loopCountParam);
                loopCountWasOverridden = true;
                LOGGER.D().debugLog(Logger.T, "Obtained the loop_count from request: {}", loopCount);
            }
        } catch (NumberFormatException e) {
            LOGGER.E().errorLog(Logger.T, "Invalid loop_count value in the request. Defaulting to value in servicedef");
        }

        // For example, with no loop_count anywhere the count is -1, so both tag and value must be
        // non-blank or the call fails.
        if (loopCount < 0 && (StringUtils.isBlank(dependentTag) || StringUtils.isBlank(dependentValue))) {
            throw new ConnectorException(LoopingConnector.CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_PARAMS_MISSING);
        }
    }

    // Fetches the necessary parameters from preprocessor
    public void updateFromPreprocessor(Map<String, Object> inputMap) throws ConnectorException {

        // Get dependent tag and value from preprocessor
        String inputValue = getFirstNonBlank(removeIfFoundAndReturn(inputMap, DEPENDANT_TAG),
                removeIfFoundAndReturn(inputMap, DEPENDENT_TAG));
        // Both spellings are removed from the map even when the first one is found, because both
        // arguments are evaluated before the call. A blank result keeps the value from
        // parseFromConfig.
        if (StringUtils.isNotBlank(inputValue)) {
            dependentTag = inputValue;
            LOGGER.D().debugLog(Logger.T, "Obtained the dependent_tag from input map: {}", dependentTag);
        }
        inputValue = getFirstNonBlank(removeIfFoundAndReturn(inputMap, DEPENDANT_VALUE),
                removeIfFoundAndReturn(inputMap, DEPENDENT_VALUE));
        if (StringUtils.isNotBlank(inputValue)) {
            dependentValue = inputValue;
            LOGGER.D().debugLog(Logger.T, "Obtained the dependent_value from input map: {}", dependentValue);
        }

        // The key is removed even when overriding is disallowed or the value is blank.
        inputValue = removeIfFoundAndReturn(inputMap, LOOP_COUNT);
        try {
            if (allowOverriddingLoopCount && StringUtils.isNotBlank(inputValue)) {
                loopCount = Integer.parseInt(inputValue);
                loopCountWasOverridden = true;
                LOGGER.D().debugLog(Logger.T, "Obtained the loop_count from input map: {}", loopCount);
            }
        } catch (NumberFormatException e) {
            LOGGER.E().errorLog(Logger.T, "Invalid loop_count value in the input map.");
        }

        // Only overridden counts are checked. For example, with a max of 10, an input loop_count
        // of "12" throws, but a config loop_count of 12 with no override passes.
        if (loopCountWasOverridden && loopCount > maxLoopCount) {
            throw new ConnectorException(LoopingConnector.CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_COUNT_GT_MAX);
        }
    }

    // Checks whether the param is one of: loop_count, dependant/dependent tag and value
    public static boolean isLoopCountParam(String paramName) {
        // Matches exact, case-sensitive names only; null returns false.
        return LOOP_COUNT.equals(paramName) || DEPENDANT_TAG.equals(paramName) || DEPENDANT_VALUE.equals(paramName)
                || DEPENDENT_TAG.equals(paramName) || DEPENDENT_VALUE.equals(paramName);
    }

    private static String removeIfFoundAndReturn(Map<String, Object> map, String key) {
        Object value = map.remove(key);
        // Non-string values are converted, so Integer 5 becomes "5".
        return value != null ? String.valueOf(value) : null;
    }

    @SafeVarargs
    private static String getFirstNonBlank(String...values) {
        // Returns null when every value is null or blank, or when there are no values.
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }
}
