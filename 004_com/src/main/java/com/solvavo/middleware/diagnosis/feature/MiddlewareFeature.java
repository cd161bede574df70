/*
 * Contract a diagnosis feature meets to say which parameter names it accepts.
 */
package com.solvavo.middleware.diagnosis.feature;

public interface MiddlewareFeature {

    boolean isSupportedFeatureParam(String param);

    @Override
    String toString();
}
