package com.wellato.foundation.common.dataaccess.dto;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;

/**
 * One ORDER BY entry of a select query: the column and its sort type ("asc" or "desc").
 */
public class OrderDto {

    private ColumnDto column;
    private String type;

    public void setColumn(ColumnDto column) {
        this.column = column;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The column followed by the sort type when one is set, e.g. "account.name desc".
     */
    @Override
    public String toString() {
        return column.toString() + (type != null && !type.isEmpty() ? " " + type : "");
    }
}
