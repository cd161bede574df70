/*
 * Builds insert, update, delete and truncate statements for three tables whose names differ only
 * by a suffix, plus one select that spans all three.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

public enum UploadCacheSQL {

    /**
     * The suffixes give upload_cache, upload_cache1 and upload_cache2; MODn is used for days where
     * epoch day % 3 equals n.
     */
    UPLOADCACHE_EPOCH_MOD0_DAY(""), UPLOADCACHE_EPOCH_MOD1_DAY(
            "1"), UPLOADCACHE_EPOCH_MOD2_DAY("2");

    private final String insertSQL;
    private final String updateSQL;
    private final String deleteSQL;
    private final String truncateSQL;

    UploadCacheSQL(String tableSuffix) {
        this.insertSQL = "insert into upload_cache" + tableSuffix
                + "(req_hash,firsthittime) values(?,?)";
        // Parameters are bound in the order response, iserror, req_hash, the same order
        // getUpdateResponseToCachePStmt uses.
        this.updateSQL = "update upload_cache" + tableSuffix
                + " set response = ? , iserror = ? where req_hash = ?";
        this.deleteSQL = "delete from upload_cache" + tableSuffix
                + " where req_hash = ?";
        this.truncateSQL = "truncate table upload_cache" + tableSuffix;
    }

    public String getInsertSQL() {
        return this.insertSQL;
    }

    public String getUpdateSQL() {
        return this.updateSQL;
    }

    public String getDeleteSQL() {
        return this.deleteSQL;
    }

    public String getTruncateSQL() {
        return this.truncateSQL;
    }

    public static String getSelectSQL() {
        // The table names are written out here, so adding or renaming a constant also means
        // editing this query and the three hash bindings in getResponseFromCache.
        return "select response, firsthittime, iserror from upload_cache where req_hash = ? UNION ALL select response, firsthittime, iserror from upload_cache1 where req_hash = ? UNION ALL select response, firsthittime, iserror from upload_cache2 where req_hash = ?";
    }

}
