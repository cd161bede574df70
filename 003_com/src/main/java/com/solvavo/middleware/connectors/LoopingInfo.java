/*
 * Gathers the loop controls (execution type, iteration count, and a dependent tag/value pair that
 * can end a sequential loop) from the service config, the request and, after preprocessing, the
 * input map. parseFromConfig must run first: it sets defaults, applies a client loop_count when
 * that is allowed, and requires a non-negative count or both dependent values.
 * updateFromPreprocessor then lets values found in the input map replace these and enforces the
 * client maximum. Values it reads from the input map are removed from it, and isLoopCountParam
 * lists the request names the connector keeps out of that map.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.util.TypeConverter;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles various parameters required for looping functionality
 * 
 *
 */
public class LoopingInfo {

    private static final Logger LOGGER = LogManager.getLogger(LoopingInfo.class);
    
    // Field names
    private static final String DEPENDANT_TAG = "dependant_tag"; // incorrect dependant naming
    private static final String DEPENDANT_VALUE = "dependant_value"; // incorrect dependant naming
    private static final String DEPENDENT_TAG = "dependent_tag";
    private static final String DEPENDENT_VALUE = "dependent_value";
    private static final String EXEC_TYPE = "exec_type";
    private static final String LOOP_COUNT = "loop_count";
    /**
     * The config value is passed with a default of true; when false, a loop_count from the request
     * or the input map is ignored.
     */
    private static final String ALLOW_LOOP_COUNT_FROM_CLIENT = "allow_loop_count_from_client";
    /**
     * The config value is passed with a default of Integer.MAX_VALUE. It is checked only against
     * an overridden count, so a config loop_count above it is accepted.
     */
    private static final String MAX_LOOP_COUNT_FROM_CLIENT = "max_loop_count_from_client";

    private String execType;
    private String dependentTag;
    private String dependentValue;
    private int loopCount;
    
    private int maxLoopCount;
    private boolean allowOverriddingLoopCount;
    private boolean loopCountWasOverridden;

    /**
     * @return the execType
     */
    public String getExecType() {
        return execType;
    }
    
    /**
     * @return the dependentTag
     */
    public String getDependentTag() {
        return dependentTag;
    }

    /**
     * @return the dependentValue
     */
    public String getDependentValue() {
        return dependentValue;
    }

    /**
     * @return the loopCount
     */
    public int getLoopCount() {
        return loopCount;
    }
    
    /**
     * Parse looping information from config and request.
     * 
     * @param configMap
     * @param request
     * @throws ConnectorException
     */
    public void parseFromConfig(Map<String, Object> configMap, DataControllerRequest request) throws ConnectorException {
        // Execution type comes from config only.
        this.execType = getFirstNonBlank((String) configMap.get(EXEC_TYPE), "Sequential");
        // Precedence runs request dependant_, request dependent_, config dependant_, config
        // dependent_; the first non-blank value wins, and the result is null when all are blank.
        this.dependentTag = getFirstNonBlank(
                request.getParameter(DEPENDANT_TAG),
                request.getParameter(DEPENDENT_TAG),
                (String) configMap.get(DEPENDANT_TAG),
                (String) configMap.get(DEPENDENT_TAG));
        this.dependentValue = getFirstNonBlank(
                request.getParameter(DEPENDANT_VALUE),
                request.getParameter(DEPENDENT_VALUE),
                (String) configMap.get(DEPENDANT_VALUE),
                (String) configMap.get(DEPENDENT_VALUE));
        // -1 is passed as the default, so when config supplies no count, the count must be backed
        // by a dependent tag and value in the check below.
        this.loopCount = (Integer) TypeConverter.toType((String) configMap.get(LOOP_COUNT), Integer.class, -1);
        this.maxLoopCount = (Integer) TypeConverter.toType((String) configMap.get(MAX_LOOP_COUNT_FROM_CLIENT), Integer.class, Integer.MAX_VALUE);
        this.allowOverriddingLoopCount = (Boolean) TypeConverter.toType((String) configMap.get(ALLOW_LOOP_COUNT_FROM_CLIENT), Boolean.class, true);
        this.loopCountWasOverridden = false;
        
        String str = (String) request.getParameter(LOOP_COUNT);
        try {
            if (this.allowOverriddingLoopCount && StringUtils.isNotBlank(str)) {
                // If parseInt throws, neither the count nor the override flag changes, so the
                // config value stays in use.
                this.loopCount = Integer.parseInt(str);
                this.loopCountWasOverridden = true;
                LOGGER.debug("Obtained the loop_count from request: {}", this.loopCount);
            }
        } catch(NumberFormatException e) {
            LOGGER.error("Invalid loop_count value in the request. Defaulting to value in servicedef");
        }
        
        // This runs before the preprocessor, so values the preprocessor adds later cannot satisfy
        // it. Example: no count anywhere, and only dependent_tag given, throws
        // CONNECTOR_LOOPING_PARAMS_MISSING.
        if (this.loopCount < 0 && (StringUtils.isBlank(this.dependentTag) || StringUtils.isBlank(this.dependentValue))) {
            throw new ConnectorException(LoopingConnector.CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_PARAMS_MISSING);
        }
    }

    /**
     * Updates looping information with values found in the input map after preprocessing. The input map will exclude these params once obtained.
     * 
     * @param inputMap
     * @throws ConnectorException
     */
    public void updateFromPreprocessor(Map<String, Object> inputMap) throws ConnectorException {
        // Varargs are evaluated first, so both spellings are removed from the map even when the
        // first one is the one used.
        String str = getFirstNonBlank(
                removeIfFoundAndReturn(inputMap, DEPENDANT_TAG),
                removeIfFoundAndReturn(inputMap, DEPENDENT_TAG));
        // A blank or missing value leaves the earlier tag in place.
        if (StringUtils.isNotBlank(str)) {
            // Update only if found
            this.dependentTag = str;
            LOGGER.debug("Obtained the dependent_tag from input map: {}", this.dependentTag);
        }
        
        str = getFirstNonBlank(
                removeIfFoundAndReturn(inputMap, DEPENDANT_VALUE),
                removeIfFoundAndReturn(inputMap, DEPENDENT_VALUE));
        if (StringUtils.isNotBlank(str)) {
            // Update only if found
            this.dependentValue = str;
            LOGGER.debug("Obtained the dependent_value from input map: {}", this.dependentValue);
        }
        
        // The key is removed even when overriding is disabled, so it never reaches the child.
        str = removeIfFoundAndReturn(inputMap, LOOP_COUNT);
        try {
            if (this.allowOverriddingLoopCount && StringUtils.isNotBlank(str)) {
                this.loopCount = Integer.parseInt(str);
                this.loopCountWasOverridden = true;
                LOGGER.debug("Obtained the loop_count from input map: {}", this.loopCount);
            }
        } catch(NumberFormatException e) {
            LOGGER.error("Invalid loop_count value in the input map.");
        }
        
        // After updating from the preprocessor, check whether the loop count exceeds maximum
        if (this.loopCountWasOverridden && this.loopCount > this.maxLoopCount) {
            throw new ConnectorException(LoopingConnector.CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_COUNT_GT_MAX);
        }
    }
    
    /**
     * prepareInputMap uses this to keep these names out of the child's input.
     */
    public static boolean isLoopCountParam(String paramName) {
        return LOOP_COUNT.equals(paramName) ||      //loop_count
                DEPENDANT_TAG.equals(paramName) ||  //dependant_tag
                DEPENDANT_VALUE.equals(paramName) ||//dependant_value
                DEPENDENT_TAG.equals(paramName) ||  //dependent_tag
                DEPENDENT_VALUE.equals(paramName);  //dependent_value
    }

    private static String removeIfFoundAndReturn(Map<String, Object> map, String key) {
        Object value = map.remove(key);
        // A non-String value is turned into text, for example an Integer 5 becomes "5".
        return value != null ? String.valueOf(value) : null;
    }
    
    @SafeVarargs
    private static String getFirstNonBlank(String...values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }
}
