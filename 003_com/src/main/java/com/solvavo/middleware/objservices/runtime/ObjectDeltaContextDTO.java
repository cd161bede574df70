/*
 * Plain holder for a delta string, a BatchDeltaContextDTO and an OData string, with no logic
 * beyond getters and setters.
 */
package com.solvavo.middleware.objservices.runtime;

public class ObjectDeltaContextDTO {
	private String delta;
	
	private BatchDeltaContextDTO bc;
	
	private String odatastring;
	
	/**
	 * @return the delta
	 */
	public String getDelta() {
		return delta;
	}

	/**
	 * @param delta the delta to set
	 */
	public void setDelta(String delta) {
		this.delta = delta;
	}

	public BatchDeltaContextDTO getBc() {
		return bc;
	}

	public void setBc(BatchDeltaContextDTO bc) {
		this.bc = bc;
	}

	/**
	 * Null until setOdataString is called.
	 */
	public String getOdataString() {
		return odatastring;
	}

	public void setOdataString(String odataString) {
		this.odatastring = odataString;
	}
	
	
}
