package com.solvavo.middleware.utilities;

import com.wellato.middleware.db.manager.DBCipherImpl;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.solvavo.middleware.common.Closer;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class provides methods for compressing, encrypting and decompressing DB blob data
 */
public final class DBUtils {

	private static final Logger LOGGER = LogManager.getLogger(DBUtils.class);
	private static final String IMMEDIATE = " immediate";
	private static final String DB2 = "db2";
	private static final String MYSQL = "mysql";

	public static byte[] compressAndEncrypt(Blob value) throws SQLException {
		return compressAndEncrypt(value == null ? null : value.getBinaryStream());
	}

	/**
	 * A null stream returns null rather than encrypting an empty array.
	 */
	public static byte[] compressAndEncrypt(InputStream binaryStream) throws SQLException {

		if (binaryStream != null) {
			byte[] bytes = compress(binaryStream);

			return EncryptDecryptText.encryptBytes(bytes);
		} else
			return null;
	}

	/**
	 * gzip compresses the blob data and returns it, or null if the blob is null.
	 * @param value
	 * @return byte[]
	 * @throws SQLException
	 */
	public static byte[] compress(Blob value) throws SQLException {
		if (value == null) {
			return null;
		} else {
			return compress(value.getBinaryStream());
		}
	}

	/**
	 * reads, decrypts and decompresses and returns the byte array
	 * @param blob
	 * @param contentType
	 * @return byte[]
	 * @throws SQLException
	 */
	public static byte[] uncompressAndDecrypt(Blob blob, String contentType) throws SQLException {
		// A null blob yields null; a non-null blob's stream is consumed and closed.
		return unCompressAndDecrypt(blob == null ? null : blob.getBinaryStream(), contentType);
	}

	/**
	 * Checks if the contentType is gzipdata or not. if gzipdata then decrypts and unzips the data and returns it as a
	 * byte array, otherwise returns the data as it is.
	 * @param binaryStream
	 * @param contentType
	 * @return byte[]
	 * @throws SQLException
	 */
	public static byte[] unCompressAndDecrypt(InputStream binaryStream, String contentType) throws SQLException {
		LOGGER.trace("inside decompress(Blob blob,String contentType)");
		if (binaryStream != null) {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPInputStream gis = null;
			try {
				// if the content type is not gzipdata then the data is returned as stored, without un gzipping it.
				if (!"gzipdata".equals(contentType)) {
					LOGGER.trace("data is not compressed so not decompressing it");
					return IOUtils.toByteArray(binaryStream);
				}

				LOGGER.trace("trying to decompress the data");
				// Order matches compressAndEncrypt in reverse: the stored bytes are decrypted
				// first and only then gunzipped, so data written by plain compress cannot be read
				// here.
				byte[] encryptBytes = EncryptDecryptText.decryptBytes(IOUtils.toByteArray(binaryStream), null);
				ByteArrayInputStream bis = new ByteArrayInputStream(encryptBytes);
				gis = new GZIPInputStream(bis);

				IOUtils.copy(gis, bos);
			} catch (IOException e) {
				// IOExceptions, including corrupt gzip data, are rethrown as SQLException so
				// callers handle a single exception type.
				LOGGER.error("Exception occurred while creating GzipStream", e);
				throw new SQLException(e);

			} finally {
				// Both streams are closed on every path, including the early raw return and the
				// IOException path.
				Closer.closeQuietly(gis);
				Closer.closeQuietly(binaryStream);
			}

			return bos.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Checks if the contentType is gzipdata or not. if gzipdata then converts the unzipped data to byte array and returns
	 * it.
	 * @param blob
	 * @param contentType
	 * @return byte[]
	 * @throws SQLException
	 */
	public static byte[] uncompress(Blob blob, String contentType) throws SQLException {
		if (blob == null) {
			return null;
		} else {
			InputStream inputStream = blob.getBinaryStream();
			if (inputStream != null) {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				GZIPInputStream gis = null;
				try {
					// if the content type is not gzipdata then the data is returned as stored, without un gzipping it.
					if (!"gzipdata".equals(contentType)) {
						LOGGER.trace("data is not compressed so not decompressing it");
						return IOUtils.toByteArray(inputStream);
					} else {
						LOGGER.trace("decompressing the data");
					}

					ByteArrayInputStream bis = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
					gis = new GZIPInputStream(bis);
					IOUtils.copy(gis, bos);
				} catch (IOException e) {
					LOGGER.error("Exception occurred while uncompressing the gzip stream", e);
					throw new SQLException(e);

				} finally {
					Closer.closeQuietly(gis);
					Closer.closeQuietly(inputStream);
				}

				return bos.toByteArray();
			} else {
				return null;
			}
		}
	}

	/**
	 * returns a properly formed DB specific query for truncate.
	 * @param truncateSQL
	 * @return truncate query
	 */
	public static String getDbSpecificTruncateSQL(String truncateSQL) {

		if (DBUtils.isDB2()) {
			// Only DB2 gets the suffix, e.g. "truncate table T" becomes "truncate table T
			// immediate"; the leading space in the constant is required.
			truncateSQL = truncateSQL + IMMEDIATE;
		}
		return truncateSQL;
	}

	public static boolean isDB2() {
		// The check is case-insensitive and is false when the property is missing.
		return DB2.equalsIgnoreCase(ConfigUtility.getServerConsoleProperty("admindb.dbtype"));
	}

	/**
	 * The caller's stream is always closed here, even on failure, so callers must not reuse it.
	 */
	private static byte[] compress(InputStream binaryStream) throws SQLException {
		if (binaryStream != null) {
			ByteArrayOutputStream bao = null;
			GZIPOutputStream gzip = null;
			try {
				bao = new ByteArrayOutputStream();
				gzip = new GZIPOutputStream(bao);

				IOUtils.copy(binaryStream, gzip);
			} catch (IOException e) {
				LOGGER.error("Exception occurred while copying the inputstream", e);
				throw new SQLException(e);
			} finally {
				// The gzip stream is closed before the buffer is read because closing writes the
				// gzip trailer; reading the buffer earlier would give truncated, undecodable data.
				Closer.closeQuietly(gzip);
				Closer.closeQuietly(binaryStream);
			}
			return bao.toByteArray();
		}

		return null;
	}

	private DBUtils() {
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
     * Checks whether it is a MySQL database or not
     *
     * @return if the database configured is mysql
     */
    public static boolean isMysql() {
        return MYSQL.equalsIgnoreCase(ConfigUtility.getServerConsoleProperty("admindb.dbtype"));
    }
}
