package com.solvavo.middleware.utilities;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for timestamps
 * 
 */
public final class TimestampUtils {
    private static final Logger LOGGER = LogManager.getLogger(TimestampUtils.class);

    /**
     * Returns a timestamp strictly after latestTimestamp when the two are equal, e.g. both at 1000
     * ms gives 2000 ms; otherwise it returns the later of the two.
     */
    public static Timestamp incrementByOneSecIfNeeded(Timestamp serverTimestamp, Timestamp latestTimestamp) {
        
        if (serverTimestamp == null) {
            // A null server time counts as the epoch, so any non-null latest time is returned.
            serverTimestamp = new Timestamp(0);
        }
        
        if (latestTimestamp == null) {
            return serverTimestamp;
        }

        int compareTime = serverTimestamp.compareTo(latestTimestamp);

        if (compareTime > 0) { // ServerTimeStamp greater than latest record
            return serverTimestamp;
        } else {
            if (compareTime == 0) { // Server Time Stamp and latest timestamp are equal
                final long oneSecondInMillis = 1000l;
                LOGGER.debug("Found latest and server timestamp as same. So incrementing by 1 second");
                return new Timestamp(latestTimestamp.getTime() + oneSecondInMillis);
            } else { // Server Time Stamp is less than latest timestamp
                return latestTimestamp;
            }
        }

    }


    private TimestampUtils() {
        
    }
}
