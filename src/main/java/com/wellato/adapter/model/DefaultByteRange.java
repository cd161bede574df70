/*
 * Holds a byte range as two settable BigInteger ends, either of which may be null for an open end.
 */
package com.wellato.adapter.model;

import java.math.BigInteger;

/**
 * Plain {@link ByteRange} with settable ends.
 */
public class DefaultByteRange implements ByteRange {

    private BigInteger start;
    private BigInteger end;

    public DefaultByteRange() {
    }

    public DefaultByteRange(BigInteger start, BigInteger end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public BigInteger getStartPosition() {
        return start;
    }

    @Override
    public BigInteger getEndPosition() {
        return end;
    }

    public void setStart(BigInteger start) {
        this.start = start;
    }

    public void setEnd(BigInteger end) {
        this.end = end;
    }

    @Override
    public String toString() {
        // A null end prints as nothing, so start 500 with no end prints "500-" and end 200 with no
        // start prints "-200".
        return (start == null ? "" : start.toString()) + "-" + (end == null ? "" : end.toString());
    }
}
