package com.wellato.api.auth.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Result of an integrity check or of making an integrity header: the hash, whether the check
 * passed, and the body to use from then on.
 */
public class Integrity {

    private final String integrityHash;
    private final boolean integrityPassed;
    private final InputStream inputStream;

    public Integrity(String integrityHash, boolean integrityPassed, InputStream inputStream) {
        this.integrityHash = integrityHash;
        this.integrityPassed = integrityPassed;
        this.inputStream = inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]);
    }

    public String getIntegrityHash() {
        return integrityHash;
    }

    public boolean isIntegrityPassed() {
        return integrityPassed;
    }

    /**
     * The body that was checked or hashed.
     */
    public InputStream getInputStream() {
        return inputStream;
    }
}
