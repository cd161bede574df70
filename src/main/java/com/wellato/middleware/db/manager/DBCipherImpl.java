package com.wellato.middleware.db.manager;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * How blob contents are stored: compressed and encrypted on the way in, and back on the way out
 * according to their content type. The functions are given by the caller that sets up the
 * database manager.
 */
public class DBCipherImpl {

    /**
     * Compresses and encrypts a value (an InputStream or a Blob).
     */
    @FunctionalInterface
    public interface Encryptor {
        byte[] apply(Object value) throws SQLException;
    }

    /**
     * Decrypts and uncompresses a value (an InputStream or a Blob) of the given content type.
     */
    @FunctionalInterface
    public interface Decryptor {
        byte[] apply(Object value, Object contentType) throws SQLException;
    }

    private final Encryptor streamEncryptor;
    private final Decryptor streamDecryptor;
    private final Encryptor blobEncryptor;
    private final Decryptor blobDecryptor;

    public DBCipherImpl(Encryptor streamEncryptor, Decryptor streamDecryptor, Encryptor blobEncryptor,
            Decryptor blobDecryptor) {
        this.streamEncryptor = streamEncryptor;
        this.streamDecryptor = streamDecryptor;
        this.blobEncryptor = blobEncryptor;
        this.blobDecryptor = blobDecryptor;
    }

    public byte[] encrypt(InputStream stream) throws SQLException {
        return streamEncryptor.apply(stream);
    }

    public byte[] decrypt(InputStream stream, String contentType) throws SQLException {
        return streamDecryptor.apply(stream, contentType);
    }

    public byte[] encrypt(Blob blob) throws SQLException {
        return blobEncryptor.apply(blob);
    }

    public byte[] decrypt(Blob blob, String contentType) throws SQLException {
        return blobDecryptor.apply(blob, contentType);
    }
}
