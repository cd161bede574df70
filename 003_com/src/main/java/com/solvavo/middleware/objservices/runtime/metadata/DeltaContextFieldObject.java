/*
 * Describes one field of an object by name, timestamp format and data type, as held in
 * ObjectMetadata's deltaContextfieldObj.
 */
package com.solvavo.middleware.objservices.runtime.metadata;

public class DeltaContextFieldObject {
    /**
     * Starts as an empty string rather than null, so the getter returns null only after a null is
     * set.
     */
    private String deltaContextFieldName = "";
    /**
     * Format of the timestamp field.
     */
    private String timeStampFieldFormat;

    private String dataType;
    
	public String getDeltaContextFieldName() {
		return deltaContextFieldName;
	}

	public void setDeltaContextFieldName(String deltaContextName) {
		this.deltaContextFieldName = deltaContextName;
	}

	public String getTimeStampFieldFormat() {
		return timeStampFieldFormat;
	}

	public void setTimeStampFieldFormat(String timeStampFieldFmt) {
		this.timeStampFieldFormat = timeStampFieldFmt;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

}
