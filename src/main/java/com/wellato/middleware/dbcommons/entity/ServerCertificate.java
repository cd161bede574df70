package com.wellato.middleware.dbcommons.entity;

import java.sql.Timestamp;

/**
 * A certificate added for outgoing HTTPS calls (a row of server_certificate): a trust store
 * certificate (discriminator 'T') or a client key store entry (discriminator 'K', with its PEM
 * private key) used for the listed domains.
 */
public class ServerCertificate {

    private int id;
    private String alias;
    private char discriminator;
    private String certificateContent;
    private String privatekeyContent;
    private String privatekeyPassword;
    private String keypass;
    private String domains;
    private Timestamp updatedTimestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public char getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(char discriminator) {
        this.discriminator = discriminator;
    }

    /**
     * PEM certificate (chain).
     */
    public String getCertificateContent() {
        return certificateContent;
    }

    public void setCertificateContent(String certificateContent) {
        this.certificateContent = certificateContent;
    }

    public String getPrivatekeyContent() {
        return privatekeyContent;
    }

    public void setPrivatekeyContent(String privatekeyContent) {
        this.privatekeyContent = privatekeyContent;
    }

    public String getPrivatekeyPassword() {
        return privatekeyPassword;
    }

    public void setPrivatekeyPassword(String privatekeyPassword) {
        this.privatekeyPassword = privatekeyPassword;
    }

    /**
     * Password of the key store entry, or null for the default.
     */
    public String getKeypass() {
        return keypass;
    }

    public void setKeypass(String keypass) {
        this.keypass = keypass;
    }

    /**
     * Comma-separated domains the client certificate is used for.
     */
    public String getDomains() {
        return domains;
    }

    public void setDomains(String domains) {
        this.domains = domains;
    }

    public Timestamp getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }
}
