package com.wellato.foundation.common.dataaccess.dto;

/**
 * An update request: the new column values and the filter of the rows to change.
 */
public class UpdateDto {

    private String criteria;
    private ColumnValueDto[] columnValue;

    /**
     * The filter ("column[operator]value" form), or null for none.
     */
    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public ColumnValueDto[] getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(ColumnValueDto[] columnValue) {
        this.columnValue = columnValue;
    }
}
