/*
 * Setter-only holder of one probed parameter that a feature function adds to its result.
 */
package com.wellato.mobilefabric.diagnosis;

/**
 * One probed parameter of a feature, as sent back to the client.
 */
public class DiagParameterDTO {

    private String moduleName;
    private String featureName;
    private String parameterName;
    /**
     * The value is always text whatever this type says: INTEGER with value "42" tells the client
     * how to read it.
     */
    private DiagParameterType parameterType;
    private String parameterValue;
    private DiagParameterMetadataDTO parameterMetadata;
    /**
     * Carries the reason when the parameter could not be probed, with its own module and feature
     * names.
     */
    private DiagParameterErrorDTO parameterError;

    public void setModuleName(final String moduleName) {
        this.moduleName = moduleName;
    }

    public void setFeatureName(final String featureName) {
        this.featureName = featureName;
    }

    public void setParameterName(final String parameterName) {
        this.parameterName = parameterName;
    }

    public void setParameterType(final DiagParameterType parameterType) {
        this.parameterType = parameterType;
    }

    public void setParameterValue(final String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public void setParameterMetadata(final DiagParameterMetadataDTO parameterMetadata) {
        this.parameterMetadata = parameterMetadata;
    }

    public void setParameterError(final DiagParameterErrorDTO parameterError) {
        this.parameterError = parameterError;
    }
}
