/*
 * Adapts the database diagnosis feature to the framework's feature-function interface, delegating
 * to the static DatabaseFeature catalogue and to DatabaseFeatureUtility.
 * setupRequiredConditionsForFeatureDiagnosis passes the host, type, user and password inputs to
 * registerConnection along with a DiagStateHolder. execute probes DatabaseFeature's parameters at
 * the requested depth using DatabaseFeatureUtility's context, and cleanUpDiagState hands a holder
 * back to the utility for closing. The class keeps no instance state, so everything is shared
 * through the static feature and utility classes.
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
import com.solvavo.middleware.diagnosis.feature.DatabaseFeature;
import com.solvavo.middleware.diagnosis.feature.utility.DatabaseFeatureUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseFeatureFunctionSupplier implements IDiagFeatureFunction, MiddlewareFeatureFunctionSupplier {

    private static final Logger LOGGER = DiagnosisLogger.getInstance();

    @Override
    public DiagFeatureOutputDTO execute(DiagFeatureInputDTO dfi) throws DiagException {
        int depth = dfi.getDepth();


        DiagFeatureOutputDTO dfo = new DiagFeatureOutputDTO();
        // The probe and setOutputParameters both run between startCapture and endCapture on this
        // DTO.
        dfo.startCapture();

        final String host = dfi.getParameters().get("db_host");
        final String type = dfi.getParameters().get("db_type");
        // The context comes from the utility, not from the db_host and db_type inputs, which are
        // only logged.
        final Map<String, String> context = DatabaseFeatureUtility.getContext();

        LOGGER.D().debugLog(Logger.T, "Executing diagnosis for DB {} of type {} at depth {}", new Object[]{host, type, dfi.getDepth()});
        // Reads DatabaseFeature.getParameters() on each call, so a list rebuilt by
        // reconstructParams is picked up on the next run.
        List<DiagParameterDTO> featureParameters = DiagnosisUtil.probeDataForFeature(DatabaseFeature.getParameters(), DatabaseFeature.getFeatureName(),
                depth, context);
        dfo.setOutputParameters(featureParameters);
        dfo.endCapture();

        LOGGER.D().debugLog(Logger.T, "Diagnosis for DB {} at depth {} is performed", new Object[]{host, depth});

        return dfo;
    }

    @Override
    public List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
        // Returns a new empty list on every call instead of delegating to DatabaseFeature, so
        // anything a caller adds to it is not kept.
        return new ArrayList<>();
    }


    @Override
    public void setupRequiredConditionsForFeatureDiagnosis(final DiagStateHolder cachedState, final Map<String, String> inputParams) {
        final String host = inputParams.get("db_host");
        final String type = inputParams.get("db_type");
        final String user = inputParams.get("db_user");
        final String pass = inputParams.get("db_password");

        // Only the host is logged; the user and password go solely to registerConnection.
        LOGGER.D().debugLog(Logger.T, "Probing Database for host {}", new Object[]{host});

        DatabaseFeatureUtility.registerConnection(host, type, user, pass, cachedState);
    }

    @Override
    public void cleanUpDiagState(final DiagStateHolder cachedState) {
        // Nothing is kept in this class between setup and cleanup; closing is delegated entirely
        // to DatabaseFeatureUtility with the given holder.
        DatabaseFeatureUtility.closeConnection(cachedState);
    }

    @Override
    public void reconstructParams() {
        DatabaseFeature.reconstructParams();
    }

    @Override
    public List<FeatureParam> getParameters() {
        return DatabaseFeature.getParameters();
    }
}
