/*
 * Gzip-compresses then encrypts a blob or stream, and reverses that on read. compress and
 * decompress only take the Blob's binary stream and pass it to compressAndEncrypt or
 * unCompressAndDecode, where all the work happens. Both paths read the input stream fully, close
 * it, and turn any IOException into a logged SQLException. Stored data is only decrypted and
 * unzipped when the reader passes the content type "gzipdata".
 */
package com.solvavo.middleware.utilities;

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
import org.apache.log4j.Logger;

public final class DBUtils {

    private static final Logger LOGGER = Logger.getLogger(DBUtils.class);

    public static byte[] compress(Blob value) throws SQLException {
        // A null blob gives null rather than an exception.
        return compressAndEncrypt(value == null ? null : value.getBinaryStream());
    }

    public static byte[] compressAndEncrypt(InputStream binaryStream) throws SQLException {
        if (binaryStream != null) {
            ByteArrayOutputStream bao = null;
            GZIPOutputStream gzip = null;
            try {
                bao = new ByteArrayOutputStream();
                gzip = new GZIPOutputStream(bao);
                // The whole input is copied through the gzip stream into the in-memory buffer bao.
                IOUtils.copy(binaryStream, gzip);
            } catch (IOException e) {
                LOGGER.error("Exception occured while copying the inputstream", e);
                throw new SQLException(e);
            } finally {
                // Closing gzip writes the gzip trailer into bao, and this finally block runs
                // before the return below, so the bytes encrypted there form a complete gzip
                // stream.
                Closer.closeQuietly(gzip);
                Closer.closeQuietly(binaryStream);
            }
            return EncryptDecryptText.encryptBytes(bao.toByteArray());
        }
        return null;
    }

    public static byte[] decompress(Blob blob, String contentType) throws SQLException {
        return unCompressAndDecode(blob == null ? null : blob.getBinaryStream(), contentType);
    }

    /**
     * Decrypt the compressed data and return the same as byte array. If data
     * not compressed, just return the actual content as byte array.
     *
     * @param binaryStream
     * @param contentType
     * @return the content as byte array, or null if the stream is null
     * @throws SQLException
     */
    public static byte[] unCompressAndDecode(InputStream binaryStream, String contentType) throws SQLException {
        LOGGER.trace("inside decompress(Blob blob,String contentType)");
        if (binaryStream != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPInputStream gis = null;
            try {
                // The content type alone picks the path: only "gzipdata" is decrypted and
                // unzipped, while null or any other type, say "text/plain", takes the raw branch.
                if ("gzipdata".equals(contentType)) {
                    LOGGER.trace("trying to decompress the data");
                    // Decryption must come before unzipping because compressAndEncrypt encrypts
                    // after compressing.
                    byte[] encryptBytes = EncryptDecryptText.decryptBytes(IOUtils.toByteArray(binaryStream), null);
                    ByteArrayInputStream bis = new ByteArrayInputStream(encryptBytes);
                    gis = new GZIPInputStream(bis);
                    IOUtils.copy(gis, bos);
                } else if (binaryStream != null) {
                    LOGGER.trace("data is not compressed so not decompressing it");
                    // The bytes come back unchanged, and the finally block still closes the
                    // stream.
                    return IOUtils.toByteArray(binaryStream);
                }
            } catch (IOException e) {
                LOGGER.error("Exception occured while creating GzipStream", e);
                throw new SQLException(e);
            } finally {
                Closer.closeQuietly(gis);
                Closer.closeQuietly(binaryStream);
            }
            return bos.toByteArray();
        }
        return null;
    }

    private DBUtils() {
        // Private constructor to prevent instantiation
    }
}
