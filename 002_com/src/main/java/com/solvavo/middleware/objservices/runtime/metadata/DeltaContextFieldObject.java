/*
 * Holds metadata for one delta context field: its name, a timestamp format and a data type, each
 * set and read through plain accessors. The name starts as an empty string, while the format and
 * type stay null until set.
 */
package com.solvavo.middleware.objservices.runtime.metadata;

public class DeltaContextFieldObject {

    private String deltaContextFieldName  = "";
    private String timeStampFieldFormat   = null;
    private String dataType               = null;

    public DeltaContextFieldObject() {
    }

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
