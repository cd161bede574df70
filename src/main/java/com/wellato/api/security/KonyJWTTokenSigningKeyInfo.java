package com.wellato.api.security;

/**
 * A key pair that signs this server's tokens, as stored in server_token_signing_key_store.
 */
public class KonyJWTTokenSigningKeyInfo {

    private String acsName;
    private String publicKeyOrCert;
    private String privateKey;
    private String publicKeyhash;
    private String metadata;
    private String validationType;

    public String getAcsName() {
        return acsName;
    }

    public void setAcsName(String acsName) {
        this.acsName = acsName;
    }

    /**
     * PEM public key or certificate.
     */
    public String getPublicKeyOrCert() {
        return publicKeyOrCert;
    }

    public void setPublicKeyOrCert(String publicKeyOrCert) {
        this.publicKeyOrCert = publicKeyOrCert;
    }

    /**
     * PEM PKCS#8 private key.
     */
    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Base64url SHA-256 of the encoded public key; tokens name their key by it ("kid").
     */
    public String getPublicKeyhash() {
        return publicKeyhash;
    }

    public void setPublicKeyhash(String publicKeyhash) {
        this.publicKeyhash = publicKeyhash;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }
}
