/*
 * Describes the log diagnosis feature as a static catalogue of four named probe parameters and an
 * always-empty recalibration criteria list. Each parameter binds a name, a level of 1 or 2 (within
 * MAX_DEPTH of 3) and a LogFeatureUtility method reference. All state is static, so every caller
 * shares one parameters list. reconstructParams swaps in a freshly built list, and the lookups
 * read whichever list the field holds when they are called.
 */
package com.solvavo.middleware.diagnosis.feature;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.feature.utility.LogFeatureUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LogFeature implements MiddlewareFeature {

    private static final int MAX_DEPTH = 3;
    private static final String FEATURE_NAME = "logs";

    /**
     * Not final because reconstructParams reassigns it; a list fetched earlier through
     * getParameters keeps pointing at the old list.
     */
    private static List<FeatureParam> parameters = constructParams();
    private static final List<DiagnosisRecalibrationCriteria> CRITERIA = constructCriteria();

    @Override
    public boolean isSupportedFeatureParam(final String param) {

        // Null, empty and whitespace-only names are rejected before any scan, so "  " returns
        // false.
        if (StringUtils.isBlank(param)) {
            return false;
        }

        for (FeatureParam featureParam : parameters) {
            // Exact, case-sensitive match: "logs_config_source_path" matches,
            // "LOGS_CONFIG_SOURCE_PATH" does not.
            if (StringUtils.equals(param, featureParam.getParamName())) {
                return true;
            }
        }

        return false;
    }

    public static FeatureParam getFeatureParam(String paramName) {
        // Collects every match and returns the first. When nothing matches, get(0) on the empty
        // list throws IndexOutOfBoundsException rather than returning null.
        return parameters.stream().filter(param ->
                StringUtils.equals(paramName, param.getParamName())
        ).collect(Collectors.toList())
                .get(0);

    }

    public static List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
        return CRITERIA;
    }

    public static int getMaxDepth() {
        return MAX_DEPTH;
    }

    public static String getFeatureName() {
        return FEATURE_NAME;
    }

    public static List<FeatureParam> getParameters() {
        return parameters;
    }

    public static List<DiagnosisRecalibrationCriteria> getCriteria() {
        return CRITERIA;
    }

    public static void reconstructParams() {
        parameters = constructParams();
    }

    private static List<FeatureParam> constructParams() {
        // Building the list only captures method references; no LogFeatureUtility method runs
        // here. The three root and config parameters use level 1, and the custom logger levels use
        // 2.
        final FeatureParam root_logger_level = new FeatureParam("logs_root_logger_level", 1, LogFeatureUtility::getRootLoggerLevel, DiagParameterType.STRING);
        final FeatureParam root_logger_appender = new FeatureParam("logs_root_logger_appender", 1, LogFeatureUtility::getRootLoggerAppenders, DiagParameterType.STRING);
        final FeatureParam config_source_path = new FeatureParam("logs_config_source_path", 1, LogFeatureUtility::getConfigPath, DiagParameterType.STRING);
        final FeatureParam customer_logger_info = new FeatureParam("logs_customer_logger_info", 2, LogFeatureUtility::getCustomLoggerLevels, DiagParameterType.STRING);

        List<FeatureParam> params = new ArrayList<>();

        params.add(root_logger_level);
        params.add(root_logger_appender);
        params.add(config_source_path);
        params.add(customer_logger_info);

        return params;
    }

    private static List<DiagnosisRecalibrationCriteria> constructCriteria() {
        return new ArrayList<>();
    }
}
