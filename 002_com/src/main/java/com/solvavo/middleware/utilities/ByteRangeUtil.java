package com.solvavo.middleware.utilities;

import com.wellato.adapter.model.ByteRange;
import com.wellato.adapter.model.DefaultByteRange;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ByteRangeUtil {

    /**
     * Spaces are removed before the check, so "bytes= 0-10" passes; a null range throws.
     */
    public static boolean isRangeValid(String range) {
        // Remove any spaces from the range string
        range = range.replaceAll(" ", "");

        // Check for the pattern: bytes=START-END[,START-END...] where START and END are optional numbers
        return range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$");
    }

    public static List<ByteRange> getStartAndEndPosition(String range) {
        List<ByteRange> position = new ArrayList<>();
        if (isRangeValid(range)) {
            // Drops the leading "bytes", leaving "=..."; the '=' is removed on the next line.
            String trimmedString = range.substring(5);
            
            String[] allRequestedByteRanges = trimmedString.replaceAll("\\s+", "").replace("=", "").split(",");
            for (String eachBytes : allRequestedByteRanges) {
                position.add(processByteRange(eachBytes));
            }
        }
        return position;
    }
    
    public static ByteRange processByteRange(String eachBytes) {
       DefaultByteRange defaultByteRange = new DefaultByteRange();
       // Example: "-500" gives only an end of 500, "100-" gives only a start, "10-20" gives both;
       // the limit -1 keeps the empty parts, so a missing side is "" and a bare "-" sets neither.
       String[] byteRangePosition = eachBytes.split("-", -1);
        if (StringUtils.isNotBlank(byteRangePosition[0])) {
            BigInteger startNumber = new BigInteger(byteRangePosition[0]);
            defaultByteRange.setStart(startNumber);
        } 
        if (StringUtils.isNotBlank(byteRangePosition[1])){
            BigInteger endNumber = new BigInteger(byteRangePosition[1]);
            defaultByteRange.setEnd(endNumber);
        } 
        
        return defaultByteRange;
    }
}
