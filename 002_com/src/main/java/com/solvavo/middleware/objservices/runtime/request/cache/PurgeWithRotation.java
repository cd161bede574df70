package com.solvavo.middleware.objservices.runtime.request.cache;

import com.solvavo.middleware.exceptions.ObjectServicesException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class PurgeWithRotation {

    private PurgeWithRotation() {
    }

    private static final String ROTATE_ENUM_PREFIX = "TABLE";

    /**
     * Static, so every instance shares one rotation state; the rotation in
     * getTableNameAfterTruncate runs under the singleton's lock, so only one caller truncates.
     */
    private static long epochDay = 0;
    private static UploadCacheSQL todaysTable;

    private static final PurgeWithRotation purgeWithRotation = new PurgeWithRotation();

    public static PurgeWithRotation getInstance() {
        return purgeWithRotation;
    }

    /**
     * Truncation runs before the new table is handed out; if the truncate throws, epochDay is
     * reset so that the next call retries the rotation.
     */
    public synchronized UploadCacheSQL getTableNameAfterTruncate(DatabaseUploadCacheImpl dbcache) throws ObjectServicesException {

        if(isDayChanged()){
            boolean rotated = false;
            try {
                UploadCachePurge currentPurgeTable = getNextRotate(LocalDate.now());
                dbcache.truncateTable(currentPurgeTable.getTruncateTable());
                todaysTable = currentPurgeTable.getDMLTable();
                rotated = true;
            } finally {
                if(!rotated)
                    epochDay = 0;
            }
        }
        return todaysTable;
    }

    public UploadCacheSQL getTableNameByFirstHitTime(long firstHitTime) {

        return getNextRotate(getLocalDateFromMilliseconds(firstHitTime)).getDMLTable();
    }

    private LocalDate getLocalDateFromMilliseconds(long firstHitTime){
        // Uses the JVM default zone, which must match LocalDate.now() used for inserts, or a row
        // could be looked up in the wrong table.
        return Instant.ofEpochMilli(firstHitTime).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public UploadCachePurge getNextRotate(LocalDate localDate) {

        // Example: epoch day 19000 gives 19000 % 3 = 1, so TABLE1. Dates before 1970 have negative
        // epoch days, which would yield an enum name that does not exist.
        return UploadCachePurge.valueOf(ROTATE_ENUM_PREFIX + (localDate.toEpochDay() % 3));
    }

    public boolean isDayChanged(){

        long today = LocalDate.now().toEpochDay();
        if(epochDay == today)
            return false;
        else{
            epochDay = today;
            return true;
        }
    }
}
