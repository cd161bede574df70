/*
 * ByteRangeUtil.getStartAndEndPosition turns a Range header into one ByteRange per comma-separated
 * spec and leaves any bound that is not written as null. A header whose unit is not bytes gives an
 * empty list rather than an error.
 */
package com.solvavo.middleware.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;

import com.wellato.adapter.model.ByteRange;

/** Binary downloads: the Range header gives the byte ranges to send back. */
public class ByteRangeUtilTest {

    @Test
    public void rangeHeaderGivesStartAndEndOfEachRange() {
        // Three specs in one header: a closed range, an open end ("200-") and a suffix ("-500").
        // The space after the comma is tolerated.
        List<ByteRange> ranges = ByteRangeUtil.getStartAndEndPosition("bytes=0-99, 200-,-500");
        assertEquals(3, ranges.size());
        assertEquals(BigInteger.ZERO, ranges.get(0).getStartPosition());
        assertEquals(BigInteger.valueOf(99), ranges.get(0).getEndPosition());
        assertEquals(BigInteger.valueOf(200), ranges.get(1).getStartPosition());
        assertNull(ranges.get(1).getEndPosition());
        // For "-500" the number goes into the end position with no start, so the caller has to
        // resolve a suffix against the content length.
        assertNull(ranges.get(2).getStartPosition());
        assertEquals(BigInteger.valueOf(500), ranges.get(2).getEndPosition());
        assertTrue("not a byte range", ByteRangeUtil.getStartAndEndPosition("items=0-9").isEmpty());
    }

    @Test
    public void bareDashRangeGivesAnOpenRange() {
        // A dash with no numbers still yields one range with both bounds null, not an empty list.
        List<ByteRange> ranges = ByteRangeUtil.getStartAndEndPosition("bytes=-");
        assertEquals(1, ranges.size());
        assertNull(ranges.get(0).getStartPosition());
        assertNull(ranges.get(0).getEndPosition());
    }
}
