/*
 * Pairs each day remainder with the table written that day and the truncate statement for the
 * table to clear.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

public enum UploadCachePurge {

    /**
     * Each constant clears the table for remainder + 1 mod 3, which last held data two days
     * earlier and is written again tomorrow, so today's and yesterday's rows survive; for example,
     * TABLE0 writes upload_cache and truncates upload_cache1.
     */
    TABLE0(UploadCacheSQL.UPLOADCACHE_EPOCH_MOD1_DAY.getTruncateSQL(),
            UploadCacheSQL.UPLOADCACHE_EPOCH_MOD0_DAY),
    TABLE1(UploadCacheSQL.UPLOADCACHE_EPOCH_MOD2_DAY.getTruncateSQL(),
            UploadCacheSQL.UPLOADCACHE_EPOCH_MOD1_DAY),
    TABLE2(UploadCacheSQL.UPLOADCACHE_EPOCH_MOD0_DAY.getTruncateSQL(),
            UploadCacheSQL.UPLOADCACHE_EPOCH_MOD2_DAY);

    private final String truncateTable;
    private final UploadCacheSQL dmlTable;

    UploadCachePurge(String truncateTable, UploadCacheSQL dmlTable) {
        this.truncateTable = truncateTable;
        this.dmlTable = dmlTable;
    }

    public String getTruncateTable() {
        return this.truncateTable;
    }

    public UploadCacheSQL getDMLTable() {
        return this.dmlTable;
    }

}
