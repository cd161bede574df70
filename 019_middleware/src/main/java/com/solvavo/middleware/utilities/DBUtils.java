package com.solvavo.middleware.utilities;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.manager.DBCipherImpl;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.EncryptDecryptText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to handle the compress and uncompress of data while writing to the
 * Database usually saved as Blob and retrieving it from the database
 */
public final class DBUtils {

    private static final Logger LOGGER = Logger.getLogger(DBUtils.class);
    private static final String IMMEDIATE = " immediate";
    private static final String DB2 = "db2";
    private static final String MYSQL = "mysql";
    private static final String ORACLE = "oracle";

    /**
     * Compress and Encrypt the data received as {@link Blob}
     * @param value Input {@link Blob}
     * @return Sequence of bytes after compressing input and encrypting it
     * @throws SQLException if error occurred while compressing or encrypting the {@link Blob}
     */
    public static byte[] compressAndEncrypt(Blob value) throws SQLException {
        // A null Blob yields null rather than an exception, since the InputStream overload returns
        // null for a null stream.
        return compressAndEncrypt(value == null ? null : value.getBinaryStream());
    }

    /**
     * Compress and Encrypt the data received as {@link InputStream}
     * @param binaryStream Input {@link InputStream}
     * @return Sequence of bytes after compressing input and encrypting it
     * @throws SQLException if Error occurred while compressing or encrypting the data
     */
    public static byte[] compressAndEncrypt(InputStream binaryStream) throws SQLException {
        if (binaryStream != null) {
            // Compression comes before encryption, so readers must decrypt first and then gunzip,
            // as unCompressAndDecrypt does.
            byte[] bytes = compress(binaryStream);
            // Only the compressed bytes are encrypted; the caller gets ciphertext of the gzip
            // output, not of the raw input.
            return EncryptDecryptText.encryptBytes(bytes);
        }
        return null;
    }

    /**
     * Compress the data received as {@link Blob}
     * @param value Input {@link Blob}
     * @return Sequence of bytes after compressing input
     * @throws SQLException If Error occurred while compressing {@link Blob}
     */
    public static byte[] compress(Blob value) throws SQLException {
        // A null Blob is passed through as null, matching the null handling of the stream
        // overload.
        if (value == null) {
            return null;
        }
        return compress(value.getBinaryStream());
    }

    /**
     * Uncompress and decrypt the {@link Blob} if input contentType 'gzipdata' else
     * returns the input
     * @param blob Input {@link Blob} to uncompress if contentType is 'gzipdata'
     * @param contentType Input contentType based on this the input {@link Blob} will be uncompressed and
     *                    decrypted. If contentType != 'gzipdata' then the input {@link Blob}
     *                    is not decompressed or decrypted and returned as byte array
     * @return Sequence of bytes after uncompressing the input and decrypting it. If contentType != 'gzipdata' then the input {@link Blob}
     * *                    is not decompressed or decrypted and returned as byte array
     * @throws SQLException If Error occurred while decompressing or decrypting the {@link Blob}
     */
    public static byte[] uncompressAndDecrypt(Blob blob, String contentType) throws SQLException {
        return unCompressAndDecrypt(blob == null ? null : blob.getBinaryStream(), contentType);
    }

    /**
     * Uncompress and decrypt the {@link InputStream} if input contentType 'gzipdata' else
     * returns the input
     * @param binaryStream Input {@link InputStream} to uncompress if contentType is 'gzipdata'
     * @param contentType Input contentType based on this the input {@link InputStream} will be uncompressed and
     *                    decrypted. If contentType != 'gzipdata' then the input {@link InputStream}
     *                    is not decompressed or decrypted and returned as byte array
     * @return Sequence of bytes after uncompressing the input and decrypting it. If contentType != 'gzipdata' then the input {@link InputStream}
     * *                    is not decompressed or decrypted and returned as byte array
     * @throws SQLException If Error occurred while decompressing or decrypting the {@link InputStream}
     */
    public static byte[] unCompressAndDecrypt(InputStream binaryStream, String contentType) throws SQLException {
        // The trace text names the Blob overload, but this method is also reached directly with a
        // plain stream.
        LOGGER.D().traceLog(Logger.T, "inside decompress(Blob blob,String contentType)");
        if (binaryStream != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPInputStream gis = null;
            try {
                // Only the exact, case-sensitive value "gzipdata" triggers decryption and
                // decompression. A null or any other content type returns the stored bytes
                // unchanged, so data written by compressAndEncrypt must be read with that content
                // type.
                if (!"gzipdata".equals(contentType)) {
                    LOGGER.D().traceLog(Logger.T, "data is not compressed so not decompressing it");
                    // The finally block still runs on this early return, so the input stream is
                    // closed on both paths.
                    return IOUtils.toByteArray(binaryStream);
                }
                LOGGER.D().traceLog(Logger.T, "trying to decompress the data");
                // Decryption must happen before the GZIP stream is built. The GZIPInputStream
                // constructor reads the header at once, so ciphertext there would throw an
                // IOException.
                byte[] encryptBytes = EncryptDecryptText.decryptBytes(IOUtils.toByteArray(binaryStream), null);
                ByteArrayInputStream bis = new ByteArrayInputStream(encryptBytes);
                gis = new GZIPInputStream(bis);
                // The whole decompressed payload is held in memory, and a large Blob is fully
                // buffered twice.
                IOUtils.copy(gis, bos);
            } catch (IOException e) {
                LOGGER.E().errorLog(Logger.T, "Exception occurred while creating GzipStream", e);
                // IOExceptions are wrapped so callers only deal with SQLException, the type
                // DBCipherImpl's lambdas propagate.
                throw new SQLException(e);
            } finally {
                // gis is null when the early return or the decryption step exits first, so the
                // close must tolerate null.
                Closer.closeQuietly(gis);
                Closer.closeQuietly(binaryStream);
            }
            return bos.toByteArray();
        }
        return null;
    }

    /**
     * Uncompress the {@link Blob} if input contentType 'gzipdata' else
     * returns the input {@link Blob}
     * @param blob Input {@link Blob} to uncompress if contentType is 'gzipdata'
     * @param contentType Input contentType based on this the input {@link Blob} will be uncompressed. If contentType != 'gzipdata' then the input {@link Blob}
     *                    is not decompressed and returned as byte array
     * @return Sequence of bytes after uncompressing the input {@link Blob}. If contentType != 'gzipdata' then the input {@link Blob}
     * *                    is not decompressed and returned as byte array
     * @throws SQLException if Error occurred while decompressing the {@link Blob}
     */
    public static byte[] uncompress(Blob blob, String contentType) throws SQLException {
        if (blob == null) {
            return null;
        }
        InputStream binaryStream = blob.getBinaryStream();
        if (binaryStream != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPInputStream gis = null;
            try {
                // This matches the same "gzipdata" rule as unCompressAndDecrypt, but no decryption
                // is done here. It only fits data written by compress, not by compressAndEncrypt.
                if (!"gzipdata".equals(contentType)) {
                    LOGGER.D().traceLog(Logger.T, "data is not compressed so not decompressing it");
                    return IOUtils.toByteArray(binaryStream);
                }
                LOGGER.D().traceLog(Logger.T, "decompressing the data");
                ByteArrayInputStream bis = new ByteArrayInputStream(IOUtils.toByteArray(binaryStream));
                // The constructor parses the GZIP header immediately, so non-gzip bytes fail here
                // with an IOException.
                gis = new GZIPInputStream(bis);
                IOUtils.copy(gis, bos);
            } catch (IOException e) {
                LOGGER.E().errorLog(Logger.T, "Exception occurred while uncompressing the gzip stream", e);
                throw new SQLException(e);
            } finally {
                Closer.closeQuietly(gis);
                Closer.closeQuietly(binaryStream);
            }
            return bos.toByteArray();
        }
        return null;
    }

    /**
     * Get if the database is IBM db2 then concat "immediate" at end
     * @param truncateSQL Input truncate command
     * @return Given truncate sql string by concatenating with "immediate" if the underlying database type is DB2
     */
    public static String getDbSpecificTruncateSQL(String truncateSQL) {
        if (isDB2()) {
            // The suffix starts with a space so it can be appended directly, for example "TRUNCATE
            // TABLE t" becomes "TRUNCATE TABLE t immediate".
            truncateSQL += IMMEDIATE;
        }
        return truncateSQL;
    }

    /**
     * Checks whether it is a DB2 database or not
     *
     * @return if the database configured is DB2
     */
    public static boolean isDB2() {
        // The comparison ignores case. A missing property gives false, because equalsIgnoreCase
        // returns false for null.
        return DB2.equalsIgnoreCase(ConfigUtility.getServerConsoleProperty("admindb.dbtype"));
    }

    /**
     * Checks whether it is a Oracle database or not
     *
     * @return if the database configured is Oracle
     */
    public static boolean isOracle() {
        return ORACLE.equalsIgnoreCase(ConfigUtility.getServerConsoleProperty("admindb.dbtype"));
    }
    /**
     * Checks whether it is a MySQL database or not
     *
     * @return if the database configured is mysql
     */
    public static boolean isMysql() {
        return MYSQL.equalsIgnoreCase(ConfigUtility.getServerConsoleProperty("admindb.dbtype"));
    }

    /**
     * Initializes the DatabaseManager with provided parameters
     */
    public static void initDatabaseManager() {
        // The JNDI names are read once at initialisation, so later changes to the properties do
        // not reach the manager. The casts assume DBCipherImpl passes InputStream, Blob and String
        // values; anything else fails with ClassCastException.
        DatabaseManagerFactory.initDatabaseManager(getAdminJNDIName(), getReportsJNDIName(),
                new DBCipherImpl(stream -> compressAndEncrypt((InputStream) stream),
                (stream, contentType) -> unCompressAndDecrypt((InputStream) stream, (String) contentType),
                blob -> compressAndEncrypt((Blob) blob),
                (blob, contentType) -> uncompressAndDecrypt((Blob) blob, (String) contentType)));
    }

    /**
     * This methods decrypts and uncompresses the {@link Blob}
     * @param blob Input {@link Blob}
     * @param contentType Input contentType
     * @return Decrypted and uncompressed stream of {@link Blob}
     * @throws SQLException if error occurred while decompressing or decrypting {@link Blob}
     */
    public static InputStream decryptAndUncompress(Blob blob, String contentType) throws SQLException {
        try {
            // uncompressAndDecrypt returns null for a null stream, and ByteArrayInputStream
            // rejects a null array.
            return new ByteArrayInputStream(uncompressAndDecrypt(blob, contentType));
        } finally {
            // The Blob is freed even if decoding fails, so it cannot be read again afterwards. A
            // null Blob throws NullPointerException here.
            blob.free();
        }
    }

    /**
     * Provides admin Datasource name used in database operations
     * @return Datasource name
     */
    public static String getAdminJNDIName() {
        String jndiName = ConfigUtility.getServerConsoleProperty("admindb.jndi.name");
        // A blank value, including empty or whitespace, falls back to the SERVER_ADMIN_JNDI_NAME
        // property. That fallback may itself be null.
        if (StringUtils.isBlank(jndiName)) {
            return ConfigUtility.getServerConsoleProperty("SERVER_ADMIN_JNDI_NAME");
        }
        return jndiName;
    }

    /**
     * Provides analytics(Reports) Datasource name used in database operations
     * @return Datasource name
     */
    public static String getReportsJNDIName() {
        String jndiName = ConfigUtility.getServerConsoleProperty("reportsdb.jndi.name");
        // Uses the same blank-value fallback rule as the admin name, but with
        // SERVER_REPORTS_JNDI_NAME.
        if (StringUtils.isBlank(jndiName)) {
            return ConfigUtility.getServerConsoleProperty("SERVER_REPORTS_JNDI_NAME");
        }
        return jndiName;
    }

    /**
     * Compress the data received as {@link InputStream}
     * @param binaryStream Input {@link InputStream}
     * @return Sequence of bytes after compressing input
     * @throws SQLException Exception occurred while compressing {@link InputStream}
     */
    private static byte[] compress(InputStream binaryStream) throws SQLException {
        if (binaryStream != null) {
            ByteArrayOutputStream bao = null;
            GZIPOutputStream gzip = null;
            try {
                bao = new ByteArrayOutputStream();
                gzip = new GZIPOutputStream(bao);
                // Closing gzip in the finally block writes the GZIP trailer. bao must only be read
                // after that close, or the output is truncated.
                IOUtils.copy(binaryStream, gzip);
            } catch (IOException e) {
                LOGGER.E().errorLog(Logger.T, "Exception occurred while copying the inputstream", e);
                throw new SQLException(e);
            } finally {
                // Closing the GZIPOutputStream also closes bao, which has no effect on a
                // ByteArrayOutputStream, so toByteArray still works.
                Closer.closeQuietly(gzip);
                Closer.closeQuietly(binaryStream);
            }
            // The return comes after finally, so the bytes include the trailer written on close.
            return bao.toByteArray();
        }
        return null;
    }


    private DBUtils() {
    }
}
