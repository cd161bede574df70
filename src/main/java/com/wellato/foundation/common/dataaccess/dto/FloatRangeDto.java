package com.wellato.foundation.common.dataaccess.dto;

/**
 * The bounds (inclusive) of a BETWEEN condition on a float column.
 */
public class FloatRangeDto {

    private float start;
    private float end;

    public float getStart() {
        return start;
    }

    public void setStart(float start) {
        this.start = start;
    }

    public float getEnd() {
        return end;
    }

    public void setEnd(float end) {
        this.end = end;
    }
}
