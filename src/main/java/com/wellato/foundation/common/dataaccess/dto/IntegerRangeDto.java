package com.wellato.foundation.common.dataaccess.dto;

/**
 * The bounds (inclusive) of a BETWEEN condition on a integer column.
 */
public class IntegerRangeDto {

    private int start;
    private int end;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
