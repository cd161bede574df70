/*
 * Runs the environment diagnosis, which takes no input parameters and keeps no state between setup
 * and cleanup. execute probes EnvironmentFeature's parameters at the requested depth with an empty
 * context map and returns the probe results as output parameters. The probe sits between the
 * output DTO's start and end capture. Setup and cleanup return immediately, and the recalibration
 * criteria are a new empty list on each call. Parameter access and rebuilding delegate to
 * EnvironmentFeature.
 */
package com.solvavo.middleware.diagnosis.feature.supplier;

import com.wellato.mobilefabric.diagnosis.DiagException;
import com.wellato.mobilefabric.diagnosis.DiagFeatureInputDTO;
import com.wellato.mobilefabric.diagnosis.DiagFeatureOutputDTO;
import com.wellato.mobilefabric.diagnosis.DiagParameterDTO;
import com.wellato.mobilefabric.diagnosis.DiagStateHolder;
import com.wellato.mobilefabric.diagnosis.IDiagFeatureFunction;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.DiagnosisUtil;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.feature.EnvironmentFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentFeatureFunctionSupplier implements IDiagFeatureFunction, MiddlewareFeatureFunctionSupplier {

    private static final Logger LOGGER = DiagnosisLogger.getInstance();

    @Override
    public DiagFeatureOutputDTO execute(DiagFeatureInputDTO dfi) throws DiagException {
        int depth = dfi.getDepth();

        DiagFeatureOutputDTO dfo = new DiagFeatureOutputDTO();
        dfo.startCapture();

        LOGGER.D().debugLog(Logger.T, "Executing diagnosis for Environment at depth {}", new Object[]{dfi.getDepth()});
        // An empty HashMap is the context and only the depth is taken from dfi, so two runs at the
        // same depth differ only through the probes themselves.
        List<DiagParameterDTO> featureParameters = DiagnosisUtil.probeDataForFeature(EnvironmentFeature.getParameters(), EnvironmentFeature.getFeatureName(),
                depth, new HashMap<>());
        dfo.setOutputParameters(featureParameters);
        dfo.endCapture();

        LOGGER.D().debugLog(Logger.T, "Diagnosis for Environment at depth {} is performed", new Object[]{dfi.getDepth()});

        return dfo;
    }

    @Override
    public List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
        // A new empty list per call; it is not taken from EnvironmentFeature.
        return new ArrayList<>();
    }


    @Override
    public void setupRequiredConditionsForFeatureDiagnosis(final DiagStateHolder cachedState, final Map<String, String> inputParams) {
        // Nothing to prepare, so the input map is ignored and cleanUpDiagState has nothing to
        // release.
        return;
    }

    @Override
    public void cleanUpDiagState(final DiagStateHolder cachedState) {
        return;
    }

    @Override
    public void reconstructParams() {
        // Replaces EnvironmentFeature's static list, so later execute calls probe the rebuilt
        // parameters.
        EnvironmentFeature.reconstructParams();
    }

    @Override
    public List<FeatureParam> getParameters() {
        return EnvironmentFeature.getParameters();
    }
}
