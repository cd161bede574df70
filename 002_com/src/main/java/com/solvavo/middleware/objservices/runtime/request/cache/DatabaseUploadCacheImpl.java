/*
 * Stores and reads request-response records for an upload cache kept in three rotating database
 * tables. Writes go through executeUpsert, which opens a connection for the configured schema and
 * lets getPrepareStatementAfterBinding pick the table and bind the values before committing.
 * PurgeWithRotation chooses the table: today's for inserts, and the one matching the request's
 * first hit time for updates and deletes. Reads query all three tables in one statement, and every
 * database failure is logged and rethrown as an ObjectServicesException with HTTP status 500.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.DBUtils;

import java.net.HttpURLConnection;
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
     * Schema name handed to MiddlewareDbManager each time a connection is opened.
     */
    private final String schemaName;

    public DatabaseUploadCacheImpl(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Records that a request has arrived with no response yet; the row goes into today's table,
     * and the first insert of a day may first truncate the next day's table.
     */
    @Override
    public void insertRequestToCache(String hash, long requestHitTime) throws MiddlewareException {
        executeUpsert("insertRequest", hash, null, false, requestHitTime);
    }

    /**
     * The hit time must be the request's first hit time because it picks the table, so a request
     * first seen yesterday is updated in yesterday's table, not today's.
     */
    @Override
    public void updateResponseToCache(String requestHash, Object response, boolean isException, long requestHitTime)
            throws MiddlewareException {
        executeUpsert("updateResponse", requestHash, response, isException, requestHitTime);
    }

    /**
     * Removes the hash's row from the table chosen by requestHitTime, the same way updates choose
     * it.
     */
    @Override
    public void deleteCacheOnMaxWaitTimeExceeded(String requestHash, long requestHitTime) throws MiddlewareException {
        executeUpsert("deleteCache", requestHash, null, false, requestHitTime);
    }

    @Override
    public UploadCache getResponseFromCache(String hash) throws ObjectServicesException {

        UploadCache uploadCache = null;
        try {
            // The hash is bound three times, once per UNION ALL branch; the result is null when no
            // table holds the hash, and the helper closes the connection.
            uploadCache =
                    MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(), DatabaseUploadCacheImpl::buildCache,
                            null, UploadCacheSQL.getSelectSQL(), new Object[] {hash, hash, hash});
        } catch (Exception e) {
            LOGGER.error("Exception while getting response from db cache ", e);
            // Always throws, so a failed read never comes back as null as if the entry were
            // missing.
            throwExceptionForUploadCacheDBConnection(e);
        }
        return uploadCache;
    }

    /**
     * Table for new requests; on the first call of each day this also truncates the table that
     * will serve the following day, so it can fail with a database error.
     */
    public UploadCacheSQL getTableNameForRequest() throws ObjectServicesException {
        return PurgeWithRotation.getInstance().getTableNameAfterTruncate(this);
    }

    public UploadCacheSQL getTableNameForUpdateOrDelete(Long firstHitTime){
        return PurgeWithRotation.getInstance().getTableNameByFirstHitTime(firstHitTime);
    }

    /**
     * Adapts the generic truncate statement to the database in use and runs it on its own
     * connection, separate from the one executeUpsert is holding.
     */
    public void truncateTable(String truncateSQL) throws ObjectServicesException {
        try {
            truncateSQL = DBUtils.getDbSpecificTruncateSQL(truncateSQL);
            MiddlewareDbManager.executeUpdateAndCloseConnection(getConnection(), truncateSQL);
        } catch (Exception e) {
            LOGGER.error("Exception while purging the tableName ", e);
            throwExceptionForUploadCacheDBConnection(e);
        }
    }

    /**
     * Reads only the first row, with column 1 the response blob, 2 the first hit time and 3 the
     * error flag, in SELECT order; further rows from other tables are ignored, and no row gives
     * null.
     */
    private static UploadCache buildCache(ResultSet rs) throws SQLException {
        UploadCache uc = null;
        if (rs.next()) {
            uc = new UploadCache(rs.getLong(2));
            byte[] decompressedBytes = DBUtils.uncompressAndDecrypt(rs.getBlob(1), "gzipdata");
            // Bytes are turned back into a String with the platform charset, matching how updates
            // turn the response into a stream; a stored null stays null.
            uc.setResponse(decompressedBytes != null ? new String(decompressedBytes) : null);
            uc.setErrorResponse(rs.getBoolean(3));
        }
        return uc;
    }

    /**
     * Shared write path for the three operations: auto-commit is switched off so the single
     * statement is committed explicitly, and if no connection comes back nothing is written and no
     * error is raised.
     */
    private void executeUpsert(String operation, String requestHash, Object response, boolean isException,
            Long requestResubmitHitTime) throws ObjectServicesException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = getConnection();
            if (con != null) {
                con.setAutoCommit(false);
                pstmt = getPrepareStatementAfterBinding(con, operation, requestHash, response, isException, requestResubmitHitTime);
                pstmt.executeUpdate();
                con.commit();
            }
        } catch (Exception e) {
            LOGGER.error("Exception while upserting response to db cache ", e);
            throwExceptionForUploadCacheDBConnection(e);
        } finally {
            // Auto-commit is restored before closing, and a failure here is only logged so that
            // the statement and connection still get closed.
            if (con != null) {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                    LOGGER.error("Exception while setting auto commit in upserting response to db cache", e);
                }
            }
            Closer.closeAllQuietly(pstmt, con);
        }
    }

    private PreparedStatement getPrepareStatementAfterBinding(Connection con, String operation, String requestHash,
            Object response, boolean isException, Long requestResubmitHitTime)
            throws SQLException, ObjectServicesException {
        PreparedStatement pstmt = null;
        // Matches only the three names passed by the public methods; the hit time decides the
        // table for update and delete, while insert always uses today's table.
        switch (operation) {
            case "insertRequest":
                pstmt = getInsertRequestToCachePStmt(requestHash, requestResubmitHitTime, con,
                        getTableNameForRequest().getInsertSQL());
                break;
            case "updateResponse":
                pstmt = getUpdateResponseToCachePStmt(requestHash, response, isException, con, getTableNameForUpdateOrDelete(requestResubmitHitTime).getUpdateSQL());
                break;
            case "deleteCache":
                pstmt = getDeleteCacheOnMaxWaitTimeReachedPstmt(requestHash, con, getTableNameForUpdateOrDelete(requestResubmitHitTime).getDeleteSQL());
                break;
        }
        return pstmt;
    }

    private PreparedStatement getUpdateResponseToCachePStmt(String requestHash, Object response, boolean isException,
            Connection con, String sql) throws SQLException {
        PreparedStatement pstmt;
        pstmt = con.prepareStatement(sql);
        // The response's toString form is compressed and encrypted before storing, and a null
        // response writes SQL NULL; the binding order follows the update SQL: response, error
        // flag, hash.
        pstmt.setBytes(1,
                null != response ? DBUtils.compressAndEncrypt(IOUtils.toInputStream(response.toString())) : null);
        pstmt.setBoolean(2, isException);
        pstmt.setString(3, requestHash);
        return pstmt;
    }

    private PreparedStatement getInsertRequestToCachePStmt(String hash, long requestHitTime, Connection con,
            String sql) throws SQLException {
        PreparedStatement pstmt;
        pstmt = con.prepareStatement(sql);
        pstmt.setString(1, hash);
        pstmt.setLong(2, requestHitTime);
        return pstmt;
    }

    private PreparedStatement getDeleteCacheOnMaxWaitTimeReachedPstmt(String requestHash, Connection con, String sql)
            throws SQLException {
        PreparedStatement pstmt;
        pstmt = con.prepareStatement(sql);
        pstmt.setString(1, requestHash);
        return pstmt;
    }

    private Connection getConnection() throws MiddlewareDbException {
        return MiddlewareDbManager.getConnectionForSingleOrMultiTenancy(schemaName);
    }

    /**
     * Declared to return the exception but always throws it, keeping only the cause's message as
     * the detail and status 500.
     */
    private ObjectServicesException throwExceptionForUploadCacheDBConnection(Exception e)
            throws ObjectServicesException {
        throw new ObjectServicesException(HttpURLConnection.HTTP_INTERNAL_ERROR, Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_EXCEPTION_WHILE_OPERATING, new Object[] {e.getMessage()});
    }
}
