/*
 * Describes the setup diagnosis feature as a static catalogue of fifteen configuration probes and
 * an always-empty recalibration criteria list. Each probe binds a name, level 1 and a
 * SetupFeatureUtility method reference. MAX_DEPTH is 4 even though every parameter sits at level
 * 1. The parameters field is shared static state that reconstructParams replaces with a freshly
 * built list. isSupportedFeatureParam, getFeatureParam and getParameters all read the field at
 * call time, so a list fetched before a rebuild is not updated.
 */
package com.solvavo.middleware.diagnosis.feature;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.feature.utility.SetupFeatureUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SetupFeature implements MiddlewareFeature {

    private static final int MAX_DEPTH = 4;
    private static final String FEATURE_NAME = "setup";

    /**
     * Non-final so that reconstructParams can swap it. Code that needs the rebuilt list must call
     * getParameters again rather than keep an earlier reference.
     */
    private static List<FeatureParam> parameters = constructParams();
    private static final List<DiagnosisRecalibrationCriteria> CRITERIA = constructCriteria();

    @Override
    public boolean isSupportedFeatureParam(final String param) {

        // Blank input (null, empty or whitespace) is rejected up front, so "" returns false
        // without touching the list.
        if (StringUtils.isBlank(param)) {
            return false;
        }

        for (FeatureParam featureParam : parameters) {
            // Exact, case-sensitive comparison: "setup_ssl" matches, while "SETUP_SSL" or "ssl" do
            // not.
            if (StringUtils.equals(param, featureParam.getParamName())) {
                return true;
            }
        }

        return false;
    }

    public static FeatureParam getFeatureParam(String paramName) {
        // Returns the first parameter whose name equals paramName, scanning in the order
        // constructParams added them. Returns null when none matches, which includes a null name,
        // since every name is a non-null literal.
        for (FeatureParam param : parameters) {
            if (StringUtils.equals(param.getParamName(), paramName)) {
                return param;
            }
        }

        return null;
    }

    /**
     * This is the same list instance that getCriteria returns: created once, empty and mutable, so
     * an entry added through either getter shows up in both.
     */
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
        // Only method references are captured, so no SetupFeatureUtility getter runs while the
        // list is built.
        final FeatureParam setup_cache = new FeatureParam("setup_cache", 1, SetupFeatureUtility::getCacheProperties, DiagParameterType.STRING);
        final FeatureParam setup_classloader = new FeatureParam("setup_classloader", 1, SetupFeatureUtility::getClassLoaderProeprties, DiagParameterType.STRING);
        final FeatureParam setup_cors = new FeatureParam("setup_cors", 1, SetupFeatureUtility::getCorsProperties, DiagParameterType.STRING);
        final FeatureParam setup_encoding = new FeatureParam("setup_encoding", 1, SetupFeatureUtility::getEncodingProperties, DiagParameterType.STRING);
        final FeatureParam setup_events = new FeatureParam("setup_events", 1, SetupFeatureUtility::getEventProperties, DiagParameterType.STRING);
        final FeatureParam setup_file_storage = new FeatureParam("setup_file_storage", 1, SetupFeatureUtility::getFileStorageProperties, DiagParameterType.STRING);
        final FeatureParam setup_throttling = new FeatureParam("setup_throttling", 1, SetupFeatureUtility::getGlobalThrottlingProperties, DiagParameterType.STRING);
        final FeatureParam setup_http = new FeatureParam("setup_http", 1, SetupFeatureUtility::getHttpProperties, DiagParameterType.STRING);
        final FeatureParam setup_metrics = new FeatureParam("setup_metrics", 1, SetupFeatureUtility::getMetricsProperties, DiagParameterType.STRING);
        final FeatureParam setup_monitoring = new FeatureParam("setup_monitoring", 1, SetupFeatureUtility::getMoniteringProperties, DiagParameterType.STRING);
        final FeatureParam setup_proxy = new FeatureParam("setup_proxy", 1, SetupFeatureUtility::getProxyServerProperties, DiagParameterType.STRING);
        final FeatureParam setup_server = new FeatureParam("setup_server", 1, SetupFeatureUtility::getServerProperties, DiagParameterType.STRING);
        final FeatureParam setup_ssl = new FeatureParam("setup_ssl", 1, SetupFeatureUtility::getSSLProperties, DiagParameterType.STRING);
        final FeatureParam setup_storage = new FeatureParam("setup_storage", 1, SetupFeatureUtility::getStorageProperties, DiagParameterType.STRING);
        final FeatureParam setup_tenant = new FeatureParam("setup_tenant", 1, SetupFeatureUtility::getTenantProperties, DiagParameterType.STRING);

        // The insertion order below is the scan order both lookups use and the order getParameters
        // exposes.
        List<FeatureParam> params = new ArrayList<>();

        params.add(setup_cache);
        params.add(setup_classloader);
        params.add(setup_cors);
        params.add(setup_encoding);
        params.add(setup_events);
        params.add(setup_file_storage);
        params.add(setup_throttling);
        params.add(setup_http);
        params.add(setup_metrics);
        params.add(setup_monitoring);
        params.add(setup_proxy);
        params.add(setup_server);
        params.add(setup_ssl);
        params.add(setup_storage);
        params.add(setup_tenant);

        return params;
    }

    private static List<DiagnosisRecalibrationCriteria> constructCriteria() {
        return new ArrayList<>();
    }
}
