/*
 * Keeps request hashes and their responses in three day-rotated database tables so a repeated
 * upload can be answered from a stored result. Inserts, updates and deletes all pass through
 * executeUpsert, which picks the statement and table via PurgeWithRotation and runs it in its own
 * transaction. Reads query all three tables at once. An insert may first truncate the table being
 * reused for a new day. Database failures are logged and rethrown as an ObjectServicesException
 * with status 500.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseUploadCacheImpl implements UploadCacheService {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseUploadCacheImpl.class);
    /**
     * Passed to the database manager on every connection request to pick the single- or
     * multi-tenant connection.
     */
    private final String schemaName;

    public DatabaseUploadCacheImpl(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public void insertRequestToCache(String hash, long requestHitTime) throws MiddlewareException {
        // Records only the hash and hit time in today's table; the response and error flag are
        // written later by updateResponseToCache.
        executeUpsert("insertRequest", hash, null, false, requestHitTime);
    }

    @Override
    public void updateResponseToCache(String requestHash, Object response, boolean isException,
            long requestHitTime) throws MiddlewareException {
        // The table is chosen from the day of requestHitTime, not from today, so callers must pass
        // the first hit time stored at insert; a value from another day addresses a different
        // table and matches no row.
        executeUpsert("updateResponse", requestHash, response, isException, requestHitTime);
    }

    @Override
    public void deleteCacheOnMaxWaitTimeExceeded(String requestHash, long requestHitTime)
            throws MiddlewareException {
        // Removes the pending row, again finding its table by the day of the first hit time.
        executeUpsert("deleteCache", requestHash, null, false, requestHitTime);
    }

    @Override
    public UploadCache getResponseFromCache(String hash) throws ObjectServicesException {
        try {
            // The same hash is bound three times, once per table in the UNION ALL query, and the
            // manager closes the connection after mapping the result.
            return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(
                    getConnection(), DatabaseUploadCacheImpl::buildCache, null,
                    UploadCacheSQL.getSelectSQL(), new Object[] {hash, hash, hash});

        } catch (Exception e) {
            LOGGER.error("Exception while getting response from db cache ", e);
            throwExceptionForUploadCacheDBConnection(e);
        }
        return null;
    }

    public UploadCacheSQL getTableNameForRequest() throws ObjectServicesException {
        // Used only for inserts: on the first call of a new day this truncates the table being
        // recycled before returning today's table.
        return PurgeWithRotation.getInstance().getTableNameAfterTruncate(this);
    }

    public UploadCacheSQL getTableNameForUpdateOrDelete(Long firstHitTime) {
        // Maps a first-hit time to that day's table without truncating anything.
        return PurgeWithRotation.getInstance().getTableNameByFirstHitTime(firstHitTime);
    }

    public void truncateTable(String truncateSQL) throws ObjectServicesException {
        try {
            // The generic truncate statement is converted to the configured database's form, then
            // run on a separate connection.
            truncateSQL = DBUtils.getDbSpecificTruncateSQL(truncateSQL);
            DatabaseManagerFactory.getDatabaseManager()
                    .executeTruncateAndCloseConnection(getConnection(), truncateSQL);

        } catch (Exception e) {
            LOGGER.error("Exception while purging the tableName ", e);
            throwExceptionForUploadCacheDBConnection(e);
        }
    }

    private static UploadCache buildCache(ResultSet rs) throws SQLException {
        // Columns follow the select order: 1 is the response blob, 2 is firsthittime, 3 is
        // iserror.
        int columnIndex = 3;
        UploadCache uc = null;

        // Only the first row is read; when no table holds the hash, null is returned.
        if (rs.next()) {
            uc = new UploadCache(rs.getLong(2));
            byte[] decompressedBytes = DBUtils.uncompressAndDecrypt(rs.getBlob(1), "gzipdata");
            // Bytes are turned back into text with the platform default charset, the same charset
            // used when the response text was stored; a null column stays null.
            uc.setResponse(decompressedBytes != null ? new String(decompressedBytes) : null);
            uc.setErrorResponse(rs.getBoolean(columnIndex));
        }
        return uc;
    }

    private void executeUpsert(String operation, String requestHash, Object response,
            boolean isException, Long requestResubmitHitTime) throws ObjectServicesException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            // A null connection makes the whole call a no-op with no error.
            con = getConnection();
            if (con != null) {
                // Auto-commit is turned off so the single statement takes effect only through the
                // explicit commit below.
                con.setAutoCommit(false);
                // For inserts, this step may truncate the rotating table on another connection
                // before the insert statement is prepared.
                pstmt = getPrepareStatementAfterBinding(con, operation, requestHash, response,
                        isException, requestResubmitHitTime);
                pstmt.executeUpdate();
                con.commit();
            }
        } catch (Exception e) {
            LOGGER.error("Exception while upserting response to db cache ", e);
            throwExceptionForUploadCacheDBConnection(e);
        } finally {
            if (con != null) {
                try {
                    // Auto-commit is restored even after a failure, before the statement and
                    // connection are closed together.
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                    LOGGER.error(
                            "Exception while setting auto commit in upserting response to db cache",
                            e);

                }
            }
            Closer.closeAllQuietly(pstmt, con);
        }

    }

    private PreparedStatement getPrepareStatementAfterBinding(Connection con, String operation,
            String requestHash, Object response, boolean isException, Long requestResubmitHitTime)
            throws SQLException, ObjectServicesException {
        PreparedStatement pstmt = null;

        // The operation must be one of the three literals passed by the public methods.
        switch (operation) {
            case "insertRequest":
                pstmt = getInsertRequestToCachePStmt(requestHash, requestResubmitHitTime, con,
                        getTableNameForRequest().getInsertSQL());
                break;
            case "updateResponse":
                pstmt = getUpdateResponseToCachePStmt(requestHash, response, isException, con,
                        getTableNameForUpdateOrDelete(requestResubmitHitTime).getUpdateSQL());
                break;
            case "deleteCache":
                pstmt = getDeleteCacheOnMaxWaitTimeReachedPstmt(requestHash, con,
                        getTableNameForUpdateOrDelete(requestResubmitHitTime).getDeleteSQL());
                break;
            default:
                break;
        }

        return pstmt;

    }

    private PreparedStatement getUpdateResponseToCachePStmt(String requestHash, Object response,
            boolean isException, Connection con, String sql) throws SQLException {
        int thirdParameterIndex = 3;
        PreparedStatement pstmt = con.prepareStatement(sql);
        // The response's toString text is compressed and encrypted into bytes; a null response
        // writes SQL NULL.
        pstmt.setBytes(1,
                null != response
                        ? DBUtils.compressAndEncrypt(IOUtils.toInputStream(response.toString()))
                        : null);
        pstmt.setBoolean(2, isException);
        pstmt.setString(thirdParameterIndex, requestHash);
        return pstmt;
    }

    private PreparedStatement getInsertRequestToCachePStmt(String hash, long requestHitTime,
            Connection con, String sql) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setString(1, hash);
        pstmt.setLong(2, requestHitTime);
        return pstmt;
    }

    private PreparedStatement getDeleteCacheOnMaxWaitTimeReachedPstmt(String requestHash,
            Connection con, String sql) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setString(1, requestHash);
        return pstmt;
    }

    private Connection getConnection() throws DatabaseException {
        return DatabaseManagerFactory.getDatabaseManager()
                .getConnectionForSingleOrMultiTenancy(this.schemaName);
    }

    private ObjectServicesException throwExceptionForUploadCacheDBConnection(Exception e)
            throws ObjectServicesException {
        // Always throws, carrying only the cause's message with status 500, so the declared return
        // value is never produced.
        throw new ObjectServicesException(
                500,
                Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_EXCEPTION_WHILE_OPERATING,
                new Object[] {e.getMessage()});
    }

}
