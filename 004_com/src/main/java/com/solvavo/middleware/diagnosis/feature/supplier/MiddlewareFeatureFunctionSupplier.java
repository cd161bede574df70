/*
 * Declares the lifecycle that each middleware diagnosis supplier implements: preparing conditions
 * from input parameters, cleaning up cached state, reporting recalibration criteria, and
 * rebuilding or listing the feature's parameters.
 */
package com.solvavo.middleware.diagnosis.feature.supplier;

import com.wellato.mobilefabric.diagnosis.DiagStateHolder;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;

import java.util.List;
import java.util.Map;

public interface MiddlewareFeatureFunctionSupplier {
	List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration();
	void setupRequiredConditionsForFeatureDiagnosis(DiagStateHolder cachedState, Map<String, String> inputParams);
	void cleanUpDiagState(DiagStateHolder cachedState);
	void reconstructParams();
	List<FeatureParam> getParameters();
}
