package com.wellato.mobilefabric.diagnosis;

import java.util.List;
import java.util.Map;

/**
 * What a product plugs into the diagnosis engine: its modules and features, their functions, and the hooks
 * the engine calls around them.
 */
public interface IDiagFunctionSupplier {

    /** The function of the feature, or null when the module or feature is not served. */
    IDiagFeatureFunction getFeatureFunction(String diagModule, String diagFeature, int depth, int complexity);

    List<String> getModulesSupported();

    String getProjectName();

    /** Maximum depth of each feature of the module, or null when the module is not served. */
    Map<String, Integer> getFeatureDepthMapping(String diagModule);

    /** Maximum complexity of each feature of the module, or null when the module has none. */
    Map<String, Integer> getFeatureComplexityMapping(String diagModule);

    /** Called after a feature ran, with the feature that runs next (null after the last one). */
    void featureFinish(String feature, DiagStateHolder featureState, String nextFeature,
            DiagStateHolder nextFeatureState);

    /** Called before a feature runs. */
    void featureStart(DiagFeatureInputDTO featureInput);

    /** Called after all features of a module ran. */
    void moduleFinish(DiagModuleInputDTO moduleInput);

    /** Called before the features of a module run. */
    void moduleStart(DiagModuleInputDTO moduleInput);
}
