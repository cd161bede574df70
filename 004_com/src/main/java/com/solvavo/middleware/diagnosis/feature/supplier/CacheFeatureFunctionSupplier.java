/*
 * Adapts the cache diagnosis feature to the framework's feature-function interface by delegating
 * to the static CacheFeature catalogue and to CacheFeatureUtility.
 * setupRequiredConditionsForFeatureDiagnosis registers a cache client in a DiagStateHolder from
 * the cache_host and cache_type inputs. execute probes CacheFeature's parameters at the requested
 * depth against CacheFeatureUtility's context, and cleanUpDiagState has the utility close the
 * connection held by a DiagStateHolder. The parameter list is static, so every instance shares it.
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
import com.solvavo.middleware.diagnosis.feature.CacheFeature;
import com.solvavo.middleware.diagnosis.feature.utility.CacheFeatureUtility;

import java.util.List;
import java.util.Map;

public class CacheFeatureFunctionSupplier implements IDiagFeatureFunction, MiddlewareFeatureFunctionSupplier {

    private static final Logger LOGGER = DiagnosisLogger.getInstance();

    @Override
    public DiagFeatureOutputDTO execute(DiagFeatureInputDTO dfi) throws DiagException {
        int depth = dfi.getDepth();

        DiagFeatureOutputDTO dfo = new DiagFeatureOutputDTO();
        // The probe and the output assignment sit between startCapture and endCapture on the same
        // DTO, so both fall inside the capture.
        dfo.startCapture();

        // Read from the input parameter map; a non-String value throws ClassCastException.
        final String host = dfi.getParameters().get("cache_host");
        final String type = dfi.getParameters().get("cache_type");

        // Host and type are used only in these log lines; the probe takes its input from the
        // context map, not from these values.
        LOGGER.D().debugLog(Logger.T, "Executing diagnosis for Cache {}, of type {} at depth {}", new Object[]{host, type, dfi.getDepth()});

        final Map<String, String> context = CacheFeatureUtility.getContext();
        // Reads CacheFeature.getParameters() on each call, so a list rebuilt by reconstructParams
        // is used on the next execute.
        List<DiagParameterDTO> featureParameters = DiagnosisUtil.probeDataForFeature(CacheFeature.getParameters(), CacheFeature.getFeatureName(), depth, context);
        dfo.setOutputParameters(featureParameters);
        dfo.endCapture();

        LOGGER.D().debugLog(Logger.T, "Diagnosis for Cache {} at depth {} is performed", new Object[]{host, depth});

        return dfo;
    }

    @Override
    public List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
        return CacheFeature.getCriteraForRecalibration();
    }


    @Override
    public void setupRequiredConditionsForFeatureDiagnosis(final DiagStateHolder cachedState, final Map<String, String> inputParams) {
        // Reads the same keys as execute, but from the separate inputParams map. A missing key
        // yields null, which is passed straight on to registerCacheClient.
        final String host = inputParams.get("cache_host");
        final String type = inputParams.get("cache_type");

        CacheFeatureUtility.registerCacheClient(host, type, cachedState);
    }

    @Override
    public void cleanUpDiagState(final DiagStateHolder cachedState) {
        // This class holds no connection of its own; closing is left to CacheFeatureUtility with
        // the holder the caller supplies.
        CacheFeatureUtility.closeConnection(cachedState);
    }

    @Override
    public void reconstructParams() {
        CacheFeature.reconstructParams();
    }

    @Override
    public List<FeatureParam> getParameters() {
        return CacheFeature.getParameters();
    }
}
