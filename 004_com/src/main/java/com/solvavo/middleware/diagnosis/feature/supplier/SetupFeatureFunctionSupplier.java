/*
 * Runs the setup diagnosis feature. Execute builds a context map with
 * SetupFeatureUtility.constructContextDetail, then probes the SetupFeature parameters at the
 * requested depth and attaches the results to a new output object. Setup and cleanup are both
 * empty, so no input parameters are needed before execute runs. Recalibration criteria, parameter
 * reconstruction and the parameter list are taken from SetupFeature's static methods.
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
import com.solvavo.middleware.diagnosis.feature.SetupFeature;
import com.solvavo.middleware.diagnosis.feature.utility.SetupFeatureUtility;

import java.util.List;
import java.util.Map;

public class SetupFeatureFunctionSupplier implements IDiagFeatureFunction, MiddlewareFeatureFunctionSupplier {

	private static final Logger LOGGER = DiagnosisLogger.getInstance();
	
	@Override
	public DiagFeatureOutputDTO execute(DiagFeatureInputDTO dfi) throws DiagException {
		int depth = dfi.getDepth();

		DiagFeatureOutputDTO dfo = new DiagFeatureOutputDTO();
		dfo.startCapture();
		LOGGER.D().debugLog(Logger.T, "Executing diagnosis for Setup at depth {}", dfi.getDepth());
		
		// The context is rebuilt on every execute call, not in setup, so nothing from an earlier
		// run is reused.
		Map<String, String> context = SetupFeatureUtility.constructContextDetail();
		List<DiagParameterDTO> featureParameters = DiagnosisUtil.probeDataForFeature(SetupFeature.getParameters(),
														SetupFeature.getFeatureName(), depth, context);
		
		dfo.setOutputParameters(featureParameters);

		dfo.endCapture();
		LOGGER.D().debugLog(Logger.T, "Ddiagnosis for Setup at depth {} is performed", dfi.getDepth());

		return dfo;
	}

	@Override
	public List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
		return SetupFeature.getCriteraForRecalibration();
	}

	@Override
	public void setupRequiredConditionsForFeatureDiagnosis(DiagStateHolder cachedState, Map<String, String> inputParams) {
	}
	
	@Override  
	public void cleanUpDiagState(DiagStateHolder cachedState) {  
	  
	}

	@Override
	public void reconstructParams() {
		SetupFeature.reconstructParams();
	}

	@Override
	public List<FeatureParam> getParameters() {
		// This is the same list execute probes, so callers see the parameters actually diagnosed.
		return SetupFeature.getParameters();
	}

}
