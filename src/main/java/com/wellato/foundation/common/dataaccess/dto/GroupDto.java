package com.wellato.foundation.common.dataaccess.dto;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;

/**
 * One GROUP BY column of a select query.
 */
public class GroupDto {

    private ColumnDto column;

    public void setColumn(ColumnDto column) {
        this.column = column;
    }

    @Override
    public String toString() {
        return column.toString();
    }
}
