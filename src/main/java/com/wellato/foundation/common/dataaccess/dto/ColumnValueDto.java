package com.wellato.foundation.common.dataaccess.dto;

/**
 * A value for a column (of an insert or update, or an IN list item), as text.
 */
public class ColumnValueDto {

    private String columnName;
    private String val;
    private String dataType;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    /**
     * The column's datatype, set once the column is known.
     */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return columnName + "=" + val;
    }
}
