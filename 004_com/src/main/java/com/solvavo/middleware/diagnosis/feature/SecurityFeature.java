/*
 * Describes the security diagnosis feature as a static catalogue of seven probe parameters and an
 * always-empty recalibration criteria list. Each parameter binds a name, a level from 1 to 3 (all
 * within MAX_DEPTH of 4) and a SecurityFeatureUtility method reference. The parameters field is
 * shared by every caller and replaced wholesale by reconstructParams. isSupportedFeatureParam and
 * getFeatureParam scan, in insertion order, whichever list the field holds at call time.
 */
package com.solvavo.middleware.diagnosis.feature;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.feature.utility.SecurityFeatureUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SecurityFeature implements MiddlewareFeature {

    private static final int MAX_DEPTH = 4;
    private static final String FEATURE_NAME = "security";

    /**
     * Reassigned by reconstructParams, so it cannot be final; getParameters hands out this live
     * list, and a reference taken before a rebuild keeps the old one.
     */
    private static List<FeatureParam> parameters = constructParams();
    private static final List<DiagnosisRecalibrationCriteria> CRITERIA = constructCriteria();

    @Override
    public boolean isSupportedFeatureParam(final String param) {

        // A blank name can never match, so null, "" and " " all return false without scanning.
        if (StringUtils.isBlank(param)) {
            return false;
        }

        for (FeatureParam featureParam : parameters) {
            if (StringUtils.equals(param, featureParam.getParamName())) {
                return true;
            }
        }

        return false;
    }

    public static FeatureParam getFeatureParam(String paramName) {
        // Linear scan in insertion order where the first exact, case-sensitive match wins. A null
        // name falls through to null, since every parameter name here is a non-null literal.
        for (FeatureParam param : parameters) {
            if (StringUtils.equals(param.getParamName(), paramName)) {
                return param;
            }
        }

        return null;
    }

    /**
     * This and getCriteria return the same empty, mutable list, built once when the class loads.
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
        // Building the list only captures method references; no SecurityFeatureUtility method runs
        // here. The certificate listings get level 3, the single-certificate lookup gets 2, and
        // keystore size, provider and type get 1.
        final FeatureParam security_all_certs_info = new FeatureParam("security_all_certs_info", 3, SecurityFeatureUtility::getAllCertificatesInfo, DiagParameterType.STRING);
        final FeatureParam security_expired_certs = new FeatureParam("security_expired_certs", 3, SecurityFeatureUtility::getExpiredCerts, DiagParameterType.STRING);
        final FeatureParam keystore_size = new FeatureParam("security_keystore_size", 1, SecurityFeatureUtility::getKeyStoreSize, DiagParameterType.STRING);
        final FeatureParam keystore_provider = new FeatureParam("security_keystore_provider", 1, SecurityFeatureUtility::getKeyStoreProvider, DiagParameterType.STRING);
        final FeatureParam keystore_type = new FeatureParam("security_keystore_type", 1, SecurityFeatureUtility::getKeyStoreType, DiagParameterType.STRING);
        final FeatureParam security_certs_expiring_in_month = new FeatureParam("security_certs_expiring_in_month", 3, SecurityFeatureUtility::getCertsExpiringInMonth, DiagParameterType.STRING);
        final FeatureParam security_cert_info = new FeatureParam("security_cert_info", 2, SecurityFeatureUtility::getSpecificCertInfo, DiagParameterType.STRING);

        List<FeatureParam> params = new ArrayList<>();

        params.add(security_all_certs_info);
        params.add(security_expired_certs);
        params.add(keystore_size);
        params.add(keystore_provider);
        params.add(keystore_type);
        params.add(security_certs_expiring_in_month);
        params.add(security_cert_info);

        return params;
    }

    private static List<DiagnosisRecalibrationCriteria> constructCriteria() {
        return new ArrayList<>();
    }
}
