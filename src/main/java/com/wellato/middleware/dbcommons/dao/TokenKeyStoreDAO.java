package com.wellato.middleware.dbcommons.dao;

import com.wellato.middleware.dbcommons.entity.TokenKeyStore;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads server_token_signing_key_store.
 */
public class TokenKeyStoreDAO extends BaseDAO {

    private static final String COLUMNS =
            "select key_store_id, acs_name, pubkey_or_cert, privkey, validation_type, pubkey_hash, metadata"
                    + " from server_token_signing_key_store";

    /**
     * The key pair stored under an ACS name (for this server's own keys, the environment id).
     *
     * @return the row, or null when there is none
     */
    public TokenKeyStore getKeyStoreByTenantId(String acsName) throws SQLException {
        return executeQuery(TokenKeyStoreDAO::firstRow, COLUMNS + " where acs_name = ?", acsName);
    }

    /**
     * The key pair whose public key has the given hash (the key id of a token).
     *
     * @return the row, or null when there is none
     */
    public TokenKeyStore getKeyStoreByPublicKeyHash(String publicKeyHash) throws SQLException {
        return executeQuery(TokenKeyStoreDAO::firstRow, COLUMNS + " where pubkey_hash = ?", publicKeyHash);
    }

    private static TokenKeyStore firstRow(ResultSet rs) throws SQLException {
        if (!rs.next()) {
            return null;
        }
        TokenKeyStore keyStore = new TokenKeyStore();
        keyStore.setId(rs.getInt("key_store_id"));
        keyStore.setAcsName(rs.getString("acs_name"));
        keyStore.setPublicKey(rs.getString("pubkey_or_cert"));
        keyStore.setPrivateKey(rs.getString("privkey"));
        keyStore.setValidationType(rs.getString("validation_type"));
        keyStore.setPublicKeyHash(rs.getString("pubkey_hash"));
        keyStore.setMetadata(rs.getString("metadata"));
        return keyStore;
    }
}
