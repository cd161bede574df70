/*
 * Singleton that rotates upload cache data across enum constants chosen by local epoch day modulo
 * 3. On the first call of each new day, getTableNameAfterTruncate truncates that day's purge table
 * and caches its DML table for later calls. getTableNameByFirstHitTime maps a millisecond
 * timestamp to its day's DML table without any truncating.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

import com.solvavo.middleware.exceptions.ObjectServicesException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class PurgeWithRotation {

    private static final int NO_OF_DAYS_TO_RETAIN_DATA = 3;
    private static final String ROTATE_ENUM_PREFIX = "TABLE";
    private static final PurgeWithRotation INSTANCE = new PurgeWithRotation();
    /**
     * Holds the last epoch day seen; starting at zero makes the first call count as a day change.
     */
    private long epochDay;

    private UploadCacheSQL todaysTable;

    public static PurgeWithRotation getInstance() {
        return INSTANCE;
    }

    public synchronized UploadCacheSQL getTableNameAfterTruncate(DatabaseUploadCacheImpl dbcache)
            throws ObjectServicesException {
        // The check and the table switch run under the instance lock; if the truncate fails the
        // recorded day is cleared so the next call tries again.
        if (isDayChanged()) {
            UploadCachePurge currentPurgeTable = getNextRotate(LocalDate.now());
            boolean truncated = false;
            try {
                dbcache.truncateTable(currentPurgeTable.getTruncateTable());
                truncated = true;
            } finally {
                if (!truncated) {
                    epochDay = 0;
                }
            }
            // Reached only when the truncate did not throw, so a failed day keeps the previous
            // table.
            todaysTable = currentPurgeTable.getDMLTable();
        }
        return todaysTable;
    }

    public UploadCacheSQL getTableNameByFirstHitTime(long firstHitTime) {
        return getNextRotate(getLocalDateFromMilliseconds(firstHitTime)).getDMLTable();
    }

    private LocalDate getLocalDateFromMilliseconds(long firstHitTime) {
        return Instant.ofEpochMilli(firstHitTime).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public UploadCachePurge getNextRotate(LocalDate localDate) {
        // Needs constants TABLE0 to TABLE2; for example epoch day 19000 gives 19000 % 3 = 1, so
        // TABLE1.
        return UploadCachePurge.valueOf(ROTATE_ENUM_PREFIX + localDate.toEpochDay()
                % NO_OF_DAYS_TO_RETAIN_DATA);
    }

    public boolean isDayChanged() {
        // Uses the system default zone, matching the timestamp conversion, so both paths agree on
        // the day.
        long today = LocalDate.now().toEpochDay();
        if (epochDay != today) {
            // Records the day as a side effect, so a call from elsewhere makes
            // getTableNameAfterTruncate skip that day's switch.
            epochDay = today;
            return true;
        }
        return false;
    }

    private PurgeWithRotation() {}
}
