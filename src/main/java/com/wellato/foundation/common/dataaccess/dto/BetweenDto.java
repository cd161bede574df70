/*
 * Holds a column and one typed range and renders them as an SQL BETWEEN clause. Both toString
 * forms render the column in their own way and append the same range text. range takes the first
 * range that is set, in the order integer, float, string, date, and fails when none is set.
 */
package com.wellato.foundation.common.dataaccess.dto;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.enums.DateFormatter;

import java.text.SimpleDateFormat;

/**
 * A BETWEEN condition on a column. Exactly one of the ranges is set, matching the column's
 * datatype (integer, float, string or date); the bounds are inclusive.
 */
public class BetweenDto extends CriteriaDto {

    private ColumnDto column;
    private IntegerRangeDto integerRangeDto;
    private FloatRangeDto floatRangeDto;
    private StringRangeDto stringRangeDto;
    private DateRangeDto dateRangeDto;

    public ColumnDto getColumn() {
        return column;
    }

    public void setColumn(ColumnDto column) {
        this.column = column;
    }

    public void setIntegerRangeDto(IntegerRangeDto integerRangeDto) {
        this.integerRangeDto = integerRangeDto;
    }

    public void setFloatRangeDto(FloatRangeDto floatRangeDto) {
        this.floatRangeDto = floatRangeDto;
    }

    public void setStringRangeDto(StringRangeDto stringRangeDto) {
        this.stringRangeDto = stringRangeDto;
    }

    public void setDateRangeDto(DateRangeDto dateRangeDto) {
        this.dateRangeDto = dateRangeDto;
    }

    /**
     * Numbers as they are, strings and dates (DateFormatter.DATE) in single quotes, e.g.
     * "account.age BETWEEN 18 AND 30" or "account.created BETWEEN '2020-01-01' AND '2020-12-31'".
     */
    @Override
    public String toString() {
        return column.toString() + range();
    }

    @Override
    public String toString(int mode) {
        return column.toString(mode) + range();
    }

    /**
     * The ranges are checked in a fixed order, so if more than one were set the earlier type wins.
     * For example, an integer range of 18 to 30 gives " BETWEEN 18 AND 30", with a leading space
     * to follow the column text.
     */
    private String range() {
        String start;
        String end;
        if (integerRangeDto != null) {
            start = String.valueOf(integerRangeDto.getStart());
            end = String.valueOf(integerRangeDto.getEnd());
        } else if (floatRangeDto != null) {
            start = String.valueOf(floatRangeDto.getStart());
            end = String.valueOf(floatRangeDto.getEnd());
        } else if (stringRangeDto != null) {
            // String bounds go through sqlString, which doubles embedded quotes, so O'Brien
            // becomes 'O''Brien'.
            start = sqlString(String.valueOf(stringRangeDto.getStart()));
            end = sqlString(String.valueOf(stringRangeDto.getEnd()));
        } else if (dateRangeDto != null) {
            // A new formatter is made on each call; SimpleDateFormat keeps mutable state and is
            // not thread-safe to share. The pattern comes from DateFormatter.DATE, and both bounds
            // are quoted.
            SimpleDateFormat formatter = new SimpleDateFormat(DateFormatter.DATE.getName());
            start = "'" + formatter.format(dateRangeDto.getStart()) + "'";
            end = "'" + formatter.format(dateRangeDto.getEnd()) + "'";
        } else {
            // Reached when none of the four range setters supplied a value; the message names the
            // column.
            throw new IllegalStateException("No range set for the BETWEEN condition on " + column.getName());
        }
        return " BETWEEN " + start + " AND " + end;
    }
}
