/*
 * Defines the "daemons" diagnostic feature as four named parameters, each tying a name to a
 * DaemonFeatureUtility method reference, an integer argument and a DiagParameterType, plus an
 * empty recalibration-criteria list. The static initializer builds both lists once at class load,
 * and every method reads that static state, so all instances and static callers share one
 * catalogue until reconstructParams swaps in a new parameter list.
 */
package com.solvavo.middleware.diagnosis.feature;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.feature.utility.DaemonFeatureUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DaemonFeature implements MiddlewareFeature{
	
	private static final int MAX_DEPTH = 3;

	private static final String FEATURE_NAME = "daemons";

	private static List<FeatureParam> parameters;

	private static final List<DiagnosisRecalibrationCriteria> CRITERIA;

	static {
		parameters = constructParams();
		CRITERIA = constructCriteria();
	}

	@Override
	public boolean isSupportedFeatureParam(String param) {
		// Null, empty and whitespace-only names are rejected before the scan; otherwise matching
		// is exact and case-sensitive, so "Daemon_total_count" returns false.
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

		// Names from constructParams are unique, so at most one element survives the filter; an
		// unknown name leaves an empty list and get(0) throws IndexOutOfBoundsException rather
		// than returning null.
		return parameters
				.stream()
				.filter(param -> StringUtils.equals(paramName, param.getParamName()))
				.collect(Collectors.toList())
				.get(0);
	}

	public static List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
		return CRITERIA;
	}

	public static int getMaxDepth() {
		return MAX_DEPTH;
	}

	public static String getFeatureName() { return FEATURE_NAME; }

	public static List<FeatureParam> getParameters() { return parameters; };

	public static List<DiagnosisRecalibrationCriteria> getCriteria() { return CRITERIA; };

	public static void reconstructParams() {
		parameters = constructParams();
	}

	private static List<FeatureParam> constructParams() {

		FeatureParam daemon_count = new FeatureParam("daemon_total_count", 1,
				DaemonFeatureUtility::getDaemonCount, DiagParameterType.INTEGER);
		FeatureParam daemon_info = new FeatureParam("daemons_total_info", 3,
				DaemonFeatureUtility::getAllDaemonsInfo, DiagParameterType.STRING);
		FeatureParam mw_daemon_count = new FeatureParam("daemon_middleware_count", 1,
				DaemonFeatureUtility::getMiddlewareDaemonCount, DiagParameterType.INTEGER);
		FeatureParam mw_daemon_info = new FeatureParam("daemon_middleware_info", 2,
				DaemonFeatureUtility::getMiddlewareDaemonsInfo, DiagParameterType.STRING);

		List<FeatureParam> params = new ArrayList<FeatureParam>();
		params.add(daemon_count);
		params.add(daemon_info);
		// The add order sets the order getParameters exposes, so the middleware info entry comes
		// before the middleware count even though it is declared after it.
		params.add(mw_daemon_info);
		params.add(mw_daemon_count);

		return params;
	}

	private static List<DiagnosisRecalibrationCriteria> constructCriteria() {
		return new ArrayList<DiagnosisRecalibrationCriteria>();
	}

}
