package com.wellato.foundation.common.dataaccess.dto;

/**
 * The bounds (inclusive) of a BETWEEN condition on a string column.
 */
public class StringRangeDto {

    private String start;
    private String end;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
