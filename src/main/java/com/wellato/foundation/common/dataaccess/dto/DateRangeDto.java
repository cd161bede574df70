package com.wellato.foundation.common.dataaccess.dto;

import java.util.Date;

/**
 * The bounds (inclusive) of a BETWEEN condition on a date column.
 */
public class DateRangeDto {

    private Date start;
    private Date end;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
