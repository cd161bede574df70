package com.solvavo.middleware.diagnosis;

/**
 * Class to provide model necessary to perform
 * Recalibration for each input parameter
 *
 */
public final class DiagnosisRecalibrationCriteria {
	
	/**
	 * Name of the request parameter whose value is compared against paramValue.
	 */
	private String paramToConsider;
	/**
	 * Compared with StringUtils.equals, so two nulls count as a match.
	 */
	private String paramValue;
	/**
	 * Matched by exact name against FeatureParam.getParamName; every parameter with that name is
	 * changed.
	 */
	private String paramToChange;
	/**
	 * Depth written to the matching FeatureParam; it then gets probed only when the engine asks
	 * for that depth.
	 */
	private int newDepth;

	/**
	 * Private so instances come only through constructCriteria.
	 */
	private DiagnosisRecalibrationCriteria(String paramToConsider, String paramValue, String paramToChange, int newDepth) {
		this.paramToConsider = paramToConsider;
		this.paramValue = paramValue;
		this.paramToChange = paramToChange;
		this.newDepth = newDepth;
	}
	
	/**
	 * Construct the instance of Criteria with provided value
	 * @param paramToConsider name of the parameter/key to consider
	 * @param paramValue value of the parameter/key to consider
	 * @param paramToChange name of the parameter/key to change the depth
	 * @param newDepth new depth value to set
	 * @return instance of DiagnosisRecalibrationCriteria with provided values
	 */
	public static DiagnosisRecalibrationCriteria constructCriteria(String paramToConsider,
																  String paramValue,
																  String paramToChange,
																  int newDepth) {
		// No validation: null names or any int depth are accepted as given.
		return new DiagnosisRecalibrationCriteria(paramToConsider, paramValue, paramToChange, newDepth);
	}

	/**
	 * Get the parameter/key to consider
	 * @return the parameter/key to consider
	 */
	public String getParamToConsider() {
		return paramToConsider;
	}

	/**
	 * Set the parameter/key to consider
	 * @param paramToConsider parameter/key to consider
	 */
	public void setParamToConsider(String paramToConsider) {
		this.paramToConsider = paramToConsider;
	}

	/**
	 * Get the parameter/key to be changed
	 * @return the parameter/key to be changed
	 */
	public String getParamToChange() {
		return paramToChange;
	}

	/**
	 * Set the parameter/key to be changed
	 * @param paramToChange parameter/key to be changed
	 */
	public void setParamToChange(String paramToChange) {
		this.paramToChange = paramToChange;
	}

	/**
	 * Get the parameter/key value to consider
	 * @return parameter/key value to consider
	 */
	public String getParamValue() {
		return paramValue;
	}

	/**
	 * Set the parameter/key value to consider
	 * @param paramValue parameter/key value to consider
	 */
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	/**
	 * Get the new depth value to set
	 * @return new depth value to set
	 */
	public int getNewDepth() {
		return newDepth;
	}

	/**
	 * Set the new depth value to set
	 * @param newDepth new depth value to set
	 */
	public void setNewDepth(int newDepth) {
		this.newDepth = newDepth;
	}
}
