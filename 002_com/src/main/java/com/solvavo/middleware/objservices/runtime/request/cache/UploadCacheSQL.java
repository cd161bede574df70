/*
 * Holds the SQL text for three cache tables of the same shape, one per rotation slot, each with
 * insert, update, delete and truncate statements. Placeholder order is fixed and must match the
 * binders in DatabaseUploadCacheImpl: insert takes the hash then the first hit time, update takes
 * the response, error flag and hash, and delete takes the hash. The shared select reads all three
 * tables, so a lookup need not know which day an entry was written.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

public enum UploadCacheSQL {

  UPLOADCACHE_EPOCH_MOD0_DAY {
    @Override
    public String getInsertSQL() {
      return "insert into upload_cache(req_hash,firsthittime) values(?,?)";
    }

    @Override
    public String getUpdateSQL() {
      return "update upload_cache set response = ? , iserror = ? where req_hash = ?";
    }

    @Override
    public String getDeleteSQL() {
      return "delete from upload_cache where req_hash = ?";
    }

    @Override
    public String getTruncateSQL() {
      return "truncate table upload_cache";
    }
  },
  UPLOADCACHE_EPOCH_MOD1_DAY {
    @Override
    public String getInsertSQL() {
      return "insert into upload_cache1(req_hash,firsthittime) values(?,?)";
    }

    @Override
    public String getUpdateSQL() {
      return "update upload_cache1 set response = ? , iserror = ? where req_hash = ?";
    }

    @Override
    public String getDeleteSQL() {
      return "delete from upload_cache1 where req_hash = ?";
    }

    @Override
    public String getTruncateSQL() {
      return "truncate table upload_cache1";
    }
  },
  UPLOADCACHE_EPOCH_MOD2_DAY {
    @Override
    public String getInsertSQL() {
      return "insert into upload_cache2(req_hash,firsthittime) values(?,?)";
    }

    @Override
    public String getUpdateSQL() {
      return "update upload_cache2 set response = ? , iserror = ? where req_hash = ?";
    }

    @Override
    public String getDeleteSQL() {
      return "delete from upload_cache2 where req_hash = ?";
    }

    @Override
    public String getTruncateSQL() {
      return "truncate table upload_cache2";
    }
  };

  /**
   * Columns response, firsthittime and iserror are read by position in buildCache in this order;
   * changing the order or adding a table means changing that reader and the number of bound
   * hashes.
   */
  private static final String SELECT ="select response,firsthittime,iserror from upload_cache where req_hash = ? "
          + "UNION ALL "
          + "select response,firsthittime,iserror from upload_cache1 where req_hash = ? "
          + "UNION ALL "
          + "select response,firsthittime,iserror from upload_cache2 where req_hash = ?";

  public abstract String getInsertSQL();
  public abstract String getUpdateSQL();
  public abstract String getDeleteSQL();
  public abstract String getTruncateSQL();

  public static String getSelectSQL() {
    return SELECT;
  }

}
