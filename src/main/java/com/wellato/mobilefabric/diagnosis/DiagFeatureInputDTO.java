package com.wellato.mobilefabric.diagnosis;

import java.util.Map;

/**
 * A feature to diagnose, as read from the request JSON: {@code {"depth": 2, "parameters": {...}}} under its
 * feature name. The engine fills in the name and the state holder.
 */
public class DiagFeatureInputDTO {

    private String featureName;
    private int depth;
    private int complexity;
    private Map<String, String> parameters;
    private transient DiagStateHolder featureState;

    public String getFeatureName() {
        return featureName;
    }

    void setFeatureName(final String featureName) {
        this.featureName = featureName;
    }

    /** The depth to probe at. */
    public int getDepth() {
        return depth;
    }

    void setDepth(final int depth) {
        this.depth = depth;
    }

    int getComplexity() {
        return complexity;
    }

    /** The input parameters of the feature (never null). */
    public Map<String, String> getParameters() {
        if (parameters == null) {
            parameters = new java.util.HashMap<>();
        }
        return parameters;
    }

    /** The state the feature keeps between its setup, runs and clean-up. */
    public DiagStateHolder getFeatureState() {
        return featureState;
    }

    void setFeatureState(final DiagStateHolder featureState) {
        this.featureState = featureState;
    }
}
