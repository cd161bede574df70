/*
 * Setter-only holder of why one parameter failed, attached through
 * DiagParameterDTO.setParameterError, carrying the module and feature names itself.
 */
package com.wellato.mobilefabric.diagnosis;

/**
 * Why a parameter could not be probed.
 */
public class DiagParameterErrorDTO {

    private String moduleName;
    private String featureName;
    private String parameterErrorDescription;

    public void setModuleName(final String moduleName) {
        this.moduleName = moduleName;
    }

    public void setFeatureName(final String featureName) {
        this.featureName = featureName;
    }

    public void setParameterErrorDescription(final String parameterErrorDescription) {
        this.parameterErrorDescription = parameterErrorDescription;
    }
}
