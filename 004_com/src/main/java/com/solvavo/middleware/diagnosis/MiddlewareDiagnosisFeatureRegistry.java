/*
 * Builds, once when the class is first used, three lookup tables keyed by the name each of the
 * seven feature classes reports. The first holds each feature's maximum probing depth, the second
 * the function run for each feature, and the third the supplier objects used for recalibration,
 * setup and clean-up. The diagnosis function supplier hands the first two tables to the engine,
 * while DiagnosisUtil and the module hooks use the third. The second and third tables are filled
 * with separately created supplier instances, so a feature's entry in one is a different object
 * from its entry in the other. Lookups by an unregistered name return null.
 */
package com.solvavo.middleware.diagnosis;

import com.wellato.mobilefabric.diagnosis.IDiagFeatureFunction;
import com.solvavo.middleware.diagnosis.feature.CacheFeature;
import com.solvavo.middleware.diagnosis.feature.DaemonFeature;
import com.solvavo.middleware.diagnosis.feature.DatabaseFeature;
import com.solvavo.middleware.diagnosis.feature.EnvironmentFeature;
import com.solvavo.middleware.diagnosis.feature.LogFeature;
import com.solvavo.middleware.diagnosis.feature.SecurityFeature;
import com.solvavo.middleware.diagnosis.feature.SetupFeature;
import com.solvavo.middleware.diagnosis.feature.supplier.CacheFeatureFunctionSupplier;
import com.solvavo.middleware.diagnosis.feature.supplier.DaemonFeatureFunctionSupplier;
import com.solvavo.middleware.diagnosis.feature.supplier.DatabaseFeatureFunctionSupplier;
import com.solvavo.middleware.diagnosis.feature.supplier.EnvironmentFeatureFunctionSupplier;
import com.solvavo.middleware.diagnosis.feature.supplier.LogFeatureFunctionSupplier;
import com.solvavo.middleware.diagnosis.feature.supplier.MiddlewareFeatureFunctionSupplier;
import com.solvavo.middleware.diagnosis.feature.supplier.SecurityFeatureFunctionSupplier;
import com.solvavo.middleware.diagnosis.feature.supplier.SetupFeatureFunctionSupplier;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to register supported features with
 * Diagnosis Engine. This class provide mechanism to 
 * extend new features along with already existing feature.
 *
 */
final class MiddlewareDiagnosisFeatureRegistry {
	
	/**
	 * Feature name to maximum depth; getRegisteredFeatures returns this HashMap itself, so callers
	 * share the one instance.
	 */
	private static Map<String, Integer> featureRegistry;
	private static Map<String, IDiagFeatureFunction> featureFunctionRegistry;
	private static Map<String, MiddlewareFeatureFunctionSupplier> criteriaExecutors;
	static {
		// The three tables are filled in this order on first use of the class, each prepare method
		// building its own HashMap.
		featureRegistry = prepareSupportedFeatures();
		featureFunctionRegistry = prepareFeatureFunctionsSuppliers();
		criteriaExecutors = prepareCriteriaExecutors();
	}
	
	/**
	 * Fetch the register details for supported feature
	 * @return Map where key is the feature and value is maximum depth 
	 * defined for each feature
	 */
	public static Map<String, Integer> getRegisteredFeatures() {
		return featureRegistry;
	}
	
	public static Map<String, MiddlewareFeatureFunctionSupplier> getMiddlewareFeatureFunctions() {
		return criteriaExecutors;
	}
	
	/**
	 * Returns null for a name not among the seven registered; performRecalibration and
	 * moduleFinish skip such a result.
	 */
	public static MiddlewareFeatureFunctionSupplier getMiddlewareFeatureFunction(String feature) {
		return criteriaExecutors.get(feature);
	}
	
	/**
	 * Fetch the function for the requested feature
	 * @param feature name of the feature for which feature function 
	 * is required
	 * @return IDiagFeatureFunction
	 */
	public static IDiagFeatureFunction getSupplierForFeature(final String feature) {
		// Returns null for an unknown feature name; the result is what getFeatureFunction binds as
		// a method reference.
		return featureFunctionRegistry.get(feature);
	}

	/**
	 * Keys come from each feature's getFeatureName; if two features reported the same name, the
	 * later put would replace the earlier depth.
	 */
	private static Map<String, Integer> prepareSupportedFeatures() {
		Map<String, Integer> features = new HashMap<>();
		features.put(EnvironmentFeature.getFeatureName(), EnvironmentFeature.getMaxDepth());
		features.put(DatabaseFeature.getFeatureName(), DatabaseFeature.getMaxDepth());
		features.put(CacheFeature.getFeatureName(), CacheFeature.getMaxDepth());
		features.put(DaemonFeature.getFeatureName(), DaemonFeature.getMaxDepth());
		features.put(LogFeature.getFeatureName(), LogFeature.getMaxDepth());
		features.put(SecurityFeature.getFeatureName(), SecurityFeature.getMaxDepth());
		features.put(SetupFeature.getFeatureName(), SetupFeature.getMaxDepth());
		return features;
	}

	/**
	 * Creates new supplier objects, distinct from those created in prepareCriteriaExecutors for
	 * the same feature names.
	 */
	private static Map<String, IDiagFeatureFunction> prepareFeatureFunctionsSuppliers() {
		Map<String, IDiagFeatureFunction> suppliers = new HashMap<>();
		suppliers.put(EnvironmentFeature.getFeatureName(), new EnvironmentFeatureFunctionSupplier());
		suppliers.put(DatabaseFeature.getFeatureName(), new DatabaseFeatureFunctionSupplier());
		suppliers.put(CacheFeature.getFeatureName(), new CacheFeatureFunctionSupplier());
		suppliers.put(DaemonFeature.getFeatureName(), new DaemonFeatureFunctionSupplier());
		suppliers.put(LogFeature.getFeatureName(), new LogFeatureFunctionSupplier());
		suppliers.put(SecurityFeature.getFeatureName(), new SecurityFeatureFunctionSupplier());
		suppliers.put(SetupFeature.getFeatureName(), new SetupFeatureFunctionSupplier());
		return suppliers;
	}
	
	/**
	 * Same feature names as the function table but with its own instances; performRecalibration,
	 * featureStart and moduleFinish read and change these objects.
	 */
	private static Map<String, MiddlewareFeatureFunctionSupplier> prepareCriteriaExecutors() {
		Map<String, MiddlewareFeatureFunctionSupplier> criteriaExec = new HashMap<>();
		criteriaExec.put(EnvironmentFeature.getFeatureName(), new EnvironmentFeatureFunctionSupplier());
		criteriaExec.put(DatabaseFeature.getFeatureName(), new DatabaseFeatureFunctionSupplier());
		criteriaExec.put(CacheFeature.getFeatureName(), new CacheFeatureFunctionSupplier());
		criteriaExec.put(DaemonFeature.getFeatureName(), new DaemonFeatureFunctionSupplier());
		criteriaExec.put(LogFeature.getFeatureName(), new LogFeatureFunctionSupplier());
		criteriaExec.put(SecurityFeature.getFeatureName(), new SecurityFeatureFunctionSupplier());
		criteriaExec.put(SetupFeature.getFeatureName(), new SetupFeatureFunctionSupplier());
		return criteriaExec;
	}

	/**
	 * Constructor
	 */
	private MiddlewareDiagnosisFeatureRegistry() {
		
	}

}
