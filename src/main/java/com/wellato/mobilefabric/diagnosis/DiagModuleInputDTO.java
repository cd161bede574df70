package com.wellato.mobilefabric.diagnosis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module to diagnose, as read from the request JSON:
 * {@code {"moduleName": "integration", "featureMap": {"<feature>": {...}, ...}}}.
 */
public class DiagModuleInputDTO {

    private String moduleName;
    private LinkedHashMap<String, DiagFeatureInputDTO> featureMap;

    String getModuleName() {
        return moduleName;
    }

    /** The features to diagnose, by name, in request order (never null). */
    public Map<String, DiagFeatureInputDTO> getFeatureMap() {
        if (featureMap == null) {
            featureMap = new LinkedHashMap<>();
        }
        return featureMap;
    }
}
