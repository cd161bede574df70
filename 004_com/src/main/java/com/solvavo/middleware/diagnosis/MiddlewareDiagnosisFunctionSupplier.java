/*
 * Connects this middleware's diagnosis features to the diagnosis engine under a single module
 * named integration. The engine asks it for the module list, the per-feature depth table and each
 * feature's function, and calls its lifecycle hooks around the run. Before probing, moduleStart
 * recalibrates parameter depths from each feature's input parameters, and featureStart prepares
 * each feature's state. Afterwards, moduleFinish clears that state and calls reconstructParams on
 * each registered supplier. Lookups for any other module name get null.
 */
package com.solvavo.middleware.diagnosis;

import com.wellato.mobilefabric.diagnosis.DiagFeatureInputDTO;
import com.wellato.mobilefabric.diagnosis.DiagModuleInputDTO;
import com.wellato.mobilefabric.diagnosis.DiagStateHolder;
import com.wellato.mobilefabric.diagnosis.IDiagFeatureFunction;
import com.wellato.mobilefabric.diagnosis.IDiagFunctionSupplier;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.feature.supplier.MiddlewareFeatureFunctionSupplier;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MiddlewareDiagnosisFunctionSupplier implements IDiagFunctionSupplier {

	private static final Logger LOGGER = DiagnosisLogger.getInstance();

	@Override
	public IDiagFeatureFunction getFeatureFunction(final String diagModule, final String diagFeature, final int depth, final int complexity) {
		// A null module name throws NullPointerException at toString before the comparison.
		if (!StringUtils.equals("integration", diagModule.toString())) {
			return null;
		}
		// The method reference captures the registry's supplier at this call; depth and complexity
		// are not used here.
		return MiddlewareDiagnosisFeatureRegistry.getSupplierForFeature(diagFeature)::execute;
	}

	@Override
	public List<String> getModulesSupported() {
		return Arrays.asList(new String[]{"integration"});
	}

	@Override
	public String getProjectName() {
		return "QF";
	}

	@Override
	public Map<String, Integer> getFeatureDepthMapping(final String diagModule) {
		if (!StringUtils.equals("integration", diagModule.toString())) {
			return null;
		}
		return MiddlewareDiagnosisFeatureRegistry.getRegisteredFeatures();
	}

	@Override
	public Map<String, Integer> getFeatureComplexityMapping(String module) {
		// No complexity table is provided for any module.
		return null;
	}

	/**
	 * Nothing is done between features; per-feature clean-up happens for all features together in
	 * moduleFinish.
	 */
	@Override
	public void featureFinish(String feature, DiagStateHolder featureState, String nextFeature, DiagStateHolder nextFeatureState) {

	}

	/**
	 * Method invoked to setup required conditions for 
	 * performing diagnosis on the provided feature.
	 */
	@Override
	public void featureStart(final DiagFeatureInputDTO dfi) {
		final String feature = dfi.getFeatureName();
		final DiagStateHolder cachedState = dfi.getFeatureState();
		final Map<String, String> inputParams = dfi.getParameters();
		// Passes the engine-held state and the request's parameters to the feature's supplier so
		// it can prepare before the feature's parameters are probed.
		MiddlewareDiagnosisFeatureRegistry.getMiddlewareFeatureFunction(feature).setupRequiredConditionsForFeatureDiagnosis(cachedState, inputParams);
	}

	@Override
	public void moduleFinish(final DiagModuleInputDTO dmi) {
		Set<Entry<String, DiagFeatureInputDTO>> featureMap = dmi.getFeatureMap().entrySet();
		for (Entry<String, DiagFeatureInputDTO> entry : featureMap) {
			String feature = entry.getKey();
			MiddlewareFeatureFunctionSupplier func = MiddlewareDiagnosisFeatureRegistry.getMiddlewareFeatureFunction(feature);
			// Features named in the request but not registered are skipped.
			if(Objects.nonNull(func)) {
				func.cleanUpDiagState(entry.getValue().getFeatureState());
				func.reconstructParams();
			}
		}
	}
	
	/**
	 * Method invoked prior starting the diagnosis at integration
	 * module, will be used to perform necessary actions such as
	 * recalibration of the depth, any prelimary actions required
	 * for performing diagnosis etc .
	 */
	@Override
	public void moduleStart(final DiagModuleInputDTO dmi) {
		try {
			Set<Entry<String, DiagFeatureInputDTO>> featureMap = dmi.getFeatureMap().entrySet();
			for (Entry<String, DiagFeatureInputDTO> entry : featureMap) {
				String feature = entry.getKey();
				Map<String, String> inputParams = entry.getValue().getParameters();
				// For example, a criterion (mode, full, paramX, 2) with input mode=full sets
				// paramX's depth to 2; a missing key or any other value leaves it unchanged.
				DiagnosisUtil.performRecalibration(feature, inputParams);
			}
		} catch (Exception e) {
			// Because the try wraps the whole loop, a failure stops recalibration for the
			// remaining features; it is logged and not rethrown to the engine.
			LOGGER.E().errorLog(Logger.T, "{}", e);
		} 
	}
}
