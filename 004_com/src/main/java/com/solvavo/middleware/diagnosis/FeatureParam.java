/*
 * Holds one diagnosable value: its name, the depth at which it is probed, a supplier producing it
 * on demand, and its type, all mutable so the depth can be recalibrated.
 */
package com.solvavo.middleware.diagnosis;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;

import java.util.function.Supplier;

/**
 * Model to hold all the necessary info for a parameter
 *
 */
public class FeatureParam {
	private String paramName;
	/**
	 * probeDataForFeature calls the supplier only when this equals the requested depth exactly;
	 * performRecalibration rewrites it through setParamDepth.
	 */
	private int paramDepth;
	/**
	 * Its result may be a String, null (reported as an empty string) or an Exception (reported as
	 * an error with an empty value).
	 */
	private Supplier<Object> paramSupplier;
	private DiagParameterType paramType;

	public FeatureParam(String paramName, int paramDepth, Supplier<Object> paramSupplier, DiagParameterType paramType) {
		this.paramName = paramName;
		this.paramDepth = paramDepth;
		this.paramSupplier = paramSupplier;
		this.paramType = paramType;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public int getParamDepth() {
		return paramDepth;
	}

	public void setParamDepth(int paramDepth) {
		this.paramDepth = paramDepth;
	}

	public Supplier<Object> getParamSupplier() {
		return paramSupplier;
	}

	public void setParamSupplier(Supplier<Object> paramSupplier) {
		this.paramSupplier = paramSupplier;
	}

	public DiagParameterType getParamType() {
		return paramType;
	}

	public void setParamType(DiagParameterType paramType) {
		this.paramType = paramType;
	}

	@Override
	public String toString() {
		return "FeatureParam [paramName=" + paramName + ", paramDepth=" + paramDepth + ", paramSupplier="
				+ paramSupplier + ", paramType=" + paramType + "]";
	}

}
