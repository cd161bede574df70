/*
 * Pairs each rotation slot with the table written on that day and the table emptied then, which is
 * always the next slot's table. Tomorrow therefore starts empty while yesterday's rows stay
 * readable.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

public enum UploadCachePurge {
  TABLE0() {
    @Override
    public String getTruncateTable() {
      return UploadCacheSQL.UPLOADCACHE_EPOCH_MOD1_DAY.getTruncateSQL();
    }

    @Override
    public UploadCacheSQL getDMLTable() {
      return UploadCacheSQL.UPLOADCACHE_EPOCH_MOD0_DAY;
    }
  },
  TABLE1() {
    @Override
    public String getTruncateTable() {
      return UploadCacheSQL.UPLOADCACHE_EPOCH_MOD2_DAY.getTruncateSQL();
    }

    @Override
    public UploadCacheSQL getDMLTable() {
      return UploadCacheSQL.UPLOADCACHE_EPOCH_MOD1_DAY;
    }
  },
  TABLE2() {
    @Override
    public String getTruncateTable() {
      return UploadCacheSQL.UPLOADCACHE_EPOCH_MOD0_DAY.getTruncateSQL();
    }

    @Override
    public UploadCacheSQL getDMLTable() {
      return UploadCacheSQL.UPLOADCACHE_EPOCH_MOD2_DAY;
    }
  };

  /**
   * Truncate SQL of the table that the following day will write to.
   */
  public abstract String getTruncateTable();
  public abstract UploadCacheSQL getDMLTable();

}
