/*
 * Defines the "db" diagnostic feature as five named parameters, each pairing a name with a
 * DatabaseFeatureUtility method reference, an integer argument and a DiagParameterType: BOOLEAN
 * for connectivity, STRING for type and version, INTEGER for connection counts. The static
 * initializer builds the parameter list and an empty criteria list once, and all lookups scan that
 * shared list.
 */
package com.solvavo.middleware.diagnosis.feature;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.feature.utility.DatabaseFeatureUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DatabaseFeature implements MiddlewareFeature{
	
	private static final int MAX_DEPTH = 3;

	private static final String FEATURE_NAME = "db";

	/**
	 * Left non-final so reconstructParams can replace it; a list obtained earlier from
	 * getParameters keeps pointing at the old objects.
	 */
	private static List<FeatureParam> parameters;

	private static final List<DiagnosisRecalibrationCriteria> CRITERIA;

	static {
		parameters = constructParams();
		CRITERIA = constructCriteria();
	}

	@Override
	public boolean isSupportedFeatureParam(String param) {
		if(StringUtils.isBlank(param)) {
			return false;
		}
		for (FeatureParam fp : parameters) {
			if (StringUtils.equals(param, fp.getParamName())) {
				return true;
			}
		}
		return false;
	}


	public static FeatureParam getFeatureParam(String paramName) {

		// Every built name is non-null, so a null paramName matches nothing and ends in the same
		// IndexOutOfBoundsException as an unknown name.
		return parameters
				.stream()
				.filter(param -> StringUtils.equals(paramName, param.getParamName()))
				.collect(Collectors.toList())
				.get(0);
	}

	/**
	 * Returns the same instance as getCriteria; it is created empty and nothing in this class adds
	 * to it.
	 */
	public static List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
		return CRITERIA;
	}

	public static int getMaxDepth() {
		return MAX_DEPTH;
	}

	public static String getFeatureName() { return FEATURE_NAME; }

	public static List<FeatureParam> getParameters() { return parameters; };

	public static List<DiagnosisRecalibrationCriteria> getCriteria() { return CRITERIA; };

	/**
	 * Creates fresh FeatureParam objects for all five names; the criteria list is left as it is.
	 */
	public static void reconstructParams() {
		parameters = constructParams();
	}

	private static List<FeatureParam> constructParams() {

		FeatureParam db_connectivity = new FeatureParam("db_connectivity", 1,
				DatabaseFeatureUtility::isDBAccesible, DiagParameterType.BOOLEAN);
		FeatureParam db_type = new FeatureParam("db_type", 1,
				DatabaseFeatureUtility::getDBType, DiagParameterType.STRING);

		FeatureParam db_version = new FeatureParam("db_version", 1,
				DatabaseFeatureUtility::getDBVersion, DiagParameterType.STRING);
		FeatureParam db_max_connections = new FeatureParam("db_max_connections", 2,
				DatabaseFeatureUtility::getMaxConnections, DiagParameterType.INTEGER);
		FeatureParam db_current_connections = new FeatureParam("db_current_connections", 2,
				DatabaseFeatureUtility::getCurrentConnections, DiagParameterType.INTEGER);

		List<FeatureParam> params = new ArrayList<FeatureParam>();
		params.add(db_connectivity);
		params.add(db_type);
		params.add(db_version);
		params.add(db_max_connections);
		params.add(db_current_connections);

		return params;
	}

	private static List<DiagnosisRecalibrationCriteria> constructCriteria() {
		return new ArrayList<DiagnosisRecalibrationCriteria>();
	}
}
