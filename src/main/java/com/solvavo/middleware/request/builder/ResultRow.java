package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.dataobject.Result;

/**
 * A service result whose data is one {@link Row} (the mapped response of an object service
 * operation) besides the usual result params.
 */
public class ResultRow extends Result {

    private static final long serialVersionUID = 1L;

    private transient Row row;

    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }
}
