/*
 * Parses an HTTP Range header of the form bytes=start-end, with several ranges separated by
 * commas, into ByteRange objects whose start and end are BigIntegers; whichever side is empty is
 * left unset.
 */
package com.solvavo.middleware.utilities;

import com.wellato.adapter.model.ByteRange;
import com.wellato.adapter.model.DefaultByteRange;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ByteRangeUtil {

    /**
     * Spaces are dropped before matching, and the pattern also accepts an entry with neither
     * number, such as bytes=-.
     */
    public static boolean isRangeValid(String rangeHeader) {

        rangeHeader = rangeHeader.replaceAll(" ", "");

        return rangeHeader.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$");

    }

    public static List<ByteRange> getStartAndEndPosition(String rangeHeader) {

        List<ByteRange> position = new ArrayList<ByteRange>();

        if (isRangeValid(rangeHeader)) {

            // For "bytes=0-99, 200-" the five-character "bytes" prefix is cut and whitespace and
            // '=' are removed, giving "0-99" and "200-". A header that fails validation yields an
            // empty list.
            String[] allRequestedByteRanges = rangeHeader.substring(5).replaceAll("\\s+", "").replace("=", "")
                    .split(",");

            for (String eachBytes : allRequestedByteRanges) {
                position.add(processByteRange(eachBytes));
            }
        }

        return position;
    }

    public static ByteRange processByteRange(String eachBytes) {

        DefaultByteRange defaultByteRange = new DefaultByteRange();

        // bytes=-940184060
        // bytes=940184060-940184062
        // bytes=940184060-

        // The limit -1 keeps the empty parts, so "100-" yields {"100", ""} and a bare "-" sets neither.
        String[] byteRangePosition = eachBytes.split("-", -1);

        // Handling bytes=940184060- and bytes=-940184060 cases
        if (StringUtils.isNotBlank(byteRangePosition[0])) {
            // For "-500" only the end is set, and for "100-" only the start.
            defaultByteRange.setStart(new BigInteger(byteRangePosition[0]));
        }

        // Handling everything else here
        if (StringUtils.isNotBlank(byteRangePosition[1])) {
            defaultByteRange.setEnd(new BigInteger(byteRangePosition[1]));
        }

        return defaultByteRange;
    }

}
