package com.wellato.mobilefabric.diagnosis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of a diagnosis request: the feature results by module and feature name, the errors of modules or
 * features that could not run, and the times of the whole run.
 */
public class DiagOutputDTO {

    private final String corrId;
    private long startTime;
    private long endTime;
    private long totalTime;
    private final Map<String, Map<String, DiagFeatureOutputDTO>> modules = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    DiagOutputDTO(final String corrId) {
        this.corrId = corrId;
    }

    public String getCorrId() {
        return corrId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** Time the whole run took, in milliseconds. */
    public long getTotalTime() {
        return totalTime;
    }

    void start() {
        startTime = System.currentTimeMillis();
    }

    void end() {
        endTime = System.currentTimeMillis();
        totalTime = endTime - startTime;
    }

    void addFeatureOutput(final String module, final String feature, final DiagFeatureOutputDTO output) {
        Map<String, DiagFeatureOutputDTO> features = modules.get(module);
        if (features == null) {
            features = new LinkedHashMap<>();
            modules.put(module, features);
        }
        features.put(feature, output);
    }

    void addError(final String error) {
        errors.add(error);
    }
}
