package com.wellato.mobilefabric.diagnosis;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a feature: its probed parameters, the time the probing took, and the error when it failed.
 */
public class DiagFeatureOutputDTO {

    private long startTime;
    private long endTime;
    private long totalTime;
    private List<DiagParameterDTO> outputParameters = new ArrayList<>();
    private String error;

    /** Notes the start time of the probing. */
    public void startCapture() {
        startTime = System.currentTimeMillis();
    }

    /** Notes the end time and the time the probing took. */
    public void endCapture() {
        endTime = System.currentTimeMillis();
        totalTime = startTime > 0 ? endTime - startTime : 0L;
    }

    public void setOutputParameters(final List<DiagParameterDTO> outputParameters) {
        this.outputParameters = outputParameters == null ? new ArrayList<DiagParameterDTO>()
                : new ArrayList<>(outputParameters);
    }

    /** Adds the parameters and times of a later run of the same feature (the next depth). */
    void merge(final DiagFeatureOutputDTO next) {
        if (next == null) {
            return;
        }
        outputParameters.addAll(next.outputParameters);
        if (startTime == 0) {
            startTime = next.startTime;
        }
        endTime = Math.max(endTime, next.endTime);
        totalTime += next.totalTime;
    }

    void setError(final String error) {
        this.error = error;
    }
}
