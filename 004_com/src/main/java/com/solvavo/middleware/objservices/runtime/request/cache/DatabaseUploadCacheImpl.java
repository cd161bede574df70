/*
 * Stores and reads upload-cache rows by request hash in database tables for one schema, serving
 * the UploadCacheService calls. Insert, update and delete all go through executeUpsert, which
 * opens a connection, builds a prepared statement for the named operation, runs it and commits.
 * Reads go through getResponseFromCache, which turns the first matching row into an UploadCache.
 * PurgeWithRotation picks the table: inserts use the table it returns after its truncate step,
 * while updates and deletes use the table it finds from the hit time passed in. Every database
 * failure is logged and rethrown as an ObjectServicesException with status 500.
 */
package com.solvavo.middleware.objservices.runtime.request.cache;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.DBUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public class DatabaseUploadCacheImpl implements UploadCacheService {
    private static final Logger LOGGER = Logger.getLogger(DatabaseUploadCacheImpl.class);
    private final String schemaName;

    public DatabaseUploadCacheImpl(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public void insertRequestToCache(String hash, long requestHitTime) throws MiddlewareException {
        // Stores only the hash and hit time, with no response and an error flag of false.
        executeUpsert("insertRequest", hash, null, false, requestHitTime);
    }

    @Override
    public void updateResponseToCache(String requestHash, Object response, boolean isException, long requestHitTime) throws MiddlewareException {
        // A non-null response is stored as compressed, encrypted UTF-8 text of its toString value.
        executeUpsert("updateResponse", requestHash, response, isException, requestHitTime);
    }

    @Override
    public void deleteCacheOnMaxWaitTimeExceeded(String requestHash, long requestHitTime) throws MiddlewareException {
        // Only the hash is bound; the hit time is used only to choose which table to delete from.
        executeUpsert("deleteCache", requestHash, null, false, requestHitTime);
    }


    @Override
    public UploadCache getResponseFromCache(String hash) throws ObjectServicesException {
        try {
            // The select statement takes the hash at three placeholders, so the same value is
            // bound three times. buildCache maps the result, and the connection is closed by the
            // manager call.
            return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), DatabaseUploadCacheImpl::buildCache, null
                    , UploadCacheSQL.getSelectSQL(), new Object[] {hash, hash, hash});
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception while getting response from db cache ", e);
            throwExceptionForUploadCacheDBConnection(e);
        }
		// Not reached at run time, because the catch always throws. Java still needs a return,
		// since the throw happens inside a called method.
		return null;
    }

    public UploadCacheSQL getTableNameForRequest() throws ObjectServicesException {
        // Passes this instance to PurgeWithRotation, which decides the table that new requests are
        // inserted into.
        return PurgeWithRotation.getInstance().getTableNameAfterTruncate(this);
    }

    public UploadCacheSQL getTableNameForUpdateOrDelete(Long firstHitTime) {
        return PurgeWithRotation.getInstance().getTableNameByFirstHitTime(firstHitTime);
    }

    public void truncateTable(String truncateSQL) throws ObjectServicesException {
        try {
            // The truncate statement is first adapted to the current database. MySQL then runs it
            // as a plain update with no parameters, and other databases use the manager's truncate
            // call.
            truncateSQL = DBUtils.getDbSpecificTruncateSQL(truncateSQL);
            if (DBUtils.isMysql()) {
                DatabaseManagerFactory.getDatabaseManager().executeUpdateAndCloseConnection(getConnection(), truncateSQL, new Object[0]);
            } else {
                DatabaseManagerFactory.getDatabaseManager().executeTruncateAndCloseConnection(getConnection(), truncateSQL);
            }
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception while purging the tableName ", e);
            throwExceptionForUploadCacheDBConnection(e);
        }
    }

    /**
     * Reads only the first row and returns null when there is none. Column 1 is the compressed,
     * encrypted payload, column 2 the long passed to the UploadCache constructor, and column 3 the
     * error flag.
     */
    private static UploadCache buildCache(ResultSet rs) throws SQLException {
        int columnIndex = 3;
        UploadCache uc = null;
        if(rs.next()) {
            uc = new UploadCache(rs.getLong(2));
            byte[] decompressedBytes =  DBUtils.uncompressAndDecrypt(rs.getBlob(1), "gzipdata");
            // A null payload from the decode step leaves the response null instead of an empty
            // string.
            uc.setResponse(decompressedBytes != null ? new String(decompressedBytes, StandardCharsets.UTF_8) : null);
            uc.setErrorResponse(rs.getBoolean(columnIndex));
        }
        return uc;
    }

    /**
     * Auto-commit is turned off so the single update is committed explicitly. If getConnection
     * returns null, nothing runs and no error is raised.
     */
    private void executeUpsert(String operation, String requestHash, Object response, boolean isException, Long requestResubmitHitTime) throws ObjectServicesException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = getConnection();
            if(con != null) {
                con.setAutoCommit(false);
                pstmt = getPrepareStatementAfterBinding(con, operation, requestHash, response, isException, requestResubmitHitTime);
                pstmt.executeUpdate();
                con.commit();
            }
        } catch (Exception e) {
           LOGGER.E().errorLog(Logger.T, "Exception while upserting response to db cache ", e);
           throwExceptionForUploadCacheDBConnection(e);
        } finally {
            // Auto-commit is switched back on before closing, on success and on failure alike. A
            // failure here is only logged, so it cannot hide the original exception.
            if(con != null) {
                try {
                    con.setAutoCommit(true);
                } catch(SQLException e) {
                    LOGGER.E().errorLog(Logger.T, "Exception while setting auto commit in upserting response to db cache", e);
                }
            }
            Closer.closeAllQuietly(pstmt, con);
        }
    }

    /**
     * Maps the operation name to its table's SQL and parameter binder. The hit time only affects
     * table choice for update and delete.
     */
    private PreparedStatement getPrepareStatementAfterBinding(Connection con, String operation, String requestHash, Object response, boolean isException, Long requestResubmitHitTime) throws SQLException, ObjectServicesException {
        PreparedStatement pstmt = null;
        switch(operation) {
            case "insertRequest" :
                pstmt = getInsertRequestToCachePStmt(requestHash, requestResubmitHitTime, con, getTableNameForRequest().getInsertSQL());
                break;
            case "updateResponse" :
                pstmt = getUpdateResponseToCachePStmt(requestHash, response, isException, con, getTableNameForUpdateOrDelete(requestResubmitHitTime).getUpdateSQL());
                break;
            case "deleteCache" :
                pstmt = getDeleteCacheOnMaxWaitTimeReachedPstmt(requestHash, con, getTableNameForUpdateOrDelete(requestResubmitHitTime).getDeleteSQL());
                break;
            // Any other operation name leaves the statement null, so executeUpsert fails at
            // executeUpdate and that failure goes through its catch.
            default :
                break;
        }
        return pstmt;
    }

    private PreparedStatement getUpdateResponseToCachePStmt(String requestHash, Object response, boolean isException, Connection con, String sql) throws SQLException {
        int thirdParameterIndex = 3;
        PreparedStatement pstmt = con.prepareStatement(sql);
        // Parameters are bound in the order payload bytes, error flag, hash, and the update SQL
        // must use that placeholder order. A null response is stored as SQL null.
        pstmt.setBytes(1, (null != response ? DBUtils.compressAndEncrypt(IOUtils.toInputStream(response.toString(), StandardCharsets.UTF_8)) : null));
        pstmt.setBoolean(2, isException);
        pstmt.setString(thirdParameterIndex, requestHash);
        return pstmt;
    }

    private PreparedStatement getInsertRequestToCachePStmt(String hash, long requestSubmittedHitTime , Connection con, String sql) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setString(1, hash);
        // The insert SQL expects the hash first and the hit time second.
        pstmt.setLong(2, requestSubmittedHitTime);
        return pstmt;
    }

    private PreparedStatement getDeleteCacheOnMaxWaitTimeReachedPstmt(String requestHash, Connection con, String sql) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setString(1, requestHash);
        return pstmt;
    }

    private Connection getConnection() throws DatabaseException{
        // The connection comes from the manager for this instance's schema name, under single or
        // multi-tenancy.
        return DatabaseManagerFactory.getDatabaseManager().getConnectionForSingleOrMultiTenancy(schemaName);
    }

    /**
     * Never returns normally. The return type only lets callers write it as a statement, and only
     * the original message is kept as a parameter.
     */
    private ObjectServicesException throwExceptionForUploadCacheDBConnection(Exception e) throws ObjectServicesException {
        throw new ObjectServicesException(500, Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_EXCEPTION_WHILE_OPERATING, new Object[] {e.getMessage()});
    }
}
