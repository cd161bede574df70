/*
 * Runs the log diagnosis feature. Setup turns an optional comma-separated custom_loggers input
 * into logger names and registers them through LogFeatureUtility. Execute then probes the
 * LogFeature parameters at the requested depth and returns the results in an output object.
 * Recalibration criteria are always an empty list, parameter reconstruction and listing go to
 * LogFeature's static methods, and cleanup does nothing.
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
import com.solvavo.middleware.diagnosis.feature.LogFeature;
import com.solvavo.middleware.diagnosis.feature.utility.LogFeatureUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LogFeatureFunctionSupplier implements IDiagFeatureFunction, MiddlewareFeatureFunctionSupplier{

	private static final Logger LOGGER = DiagnosisLogger.getInstance();

	@Override
	public DiagFeatureOutputDTO execute(DiagFeatureInputDTO dfi) throws DiagException {

		int depth = dfi.getDepth();

		DiagFeatureOutputDTO dfo = new DiagFeatureOutputDTO();
		// The capture is opened before the probe and closed after its results are set, so it
		// brackets exactly the parameter probing.
		dfo.startCapture();

		LOGGER.D().debugLog(Logger.T, "Executing diagnosis for Logs at depth {}", dfi.getDepth());
		// Unlike the security and setup suppliers, no context is built here, so the probe gets a
		// fresh empty map.
		List<DiagParameterDTO> featureParameters = DiagnosisUtil.probeDataForFeature(LogFeature.getParameters(),
				LogFeature.getFeatureName(), depth, new HashMap<>());
		dfo.setOutputParameters(featureParameters);

		dfo.endCapture();
		LOGGER.D().debugLog(Logger.T, "Diagnosis for Logs at depth {} is performed", dfi.getDepth());

		return dfo;
	}

	@Override
	public List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
		// A new empty list on each call means this feature never asks for recalibration, and a
		// caller that modifies the result affects nothing shared.
		return new ArrayList<DiagnosisRecalibrationCriteria>();
	}

	@Override
	public void setupRequiredConditionsForFeatureDiagnosis(DiagStateHolder cachedState,
			Map<String, String> inputParams) {
		String customLoggersString = inputParams.get("custom_loggers");
		String[] customLoggers = null;

		// When the key is absent, customLoggers stays null and null is what the utility receives.
		if(Objects.nonNull(customLoggersString)){
			// String.split keeps spaces and drops trailing empty entries, so "a, b," gives ["a", "
			// b"].
			customLoggers = customLoggersString.split(",");
		}
		LogFeatureUtility.addLoggersForDiagnosis(customLoggers);
	}

	@Override
	public void cleanUpDiagState(DiagStateHolder cachedState) {

	}

	@Override
	public void reconstructParams() {
		LogFeature.reconstructParams();
	}

	@Override
	public List<FeatureParam> getParameters() {
		// This is the same list that execute probes, so the reported parameters match the probed
		// ones.
		return LogFeature.getParameters();
	}
}
