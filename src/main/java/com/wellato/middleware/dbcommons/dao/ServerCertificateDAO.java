/*
 * Turns every row of server_certificate into a ServerCertificate, ordered by update time.
 * consumeAllCerts streams the rows one by one to a consumer through BaseDAO's executeQuery.
 * getAllServerCertificates collects them into a list through the database manager, for a chosen
 * schema. Both paths share the ALL_CERTS query and the toCertificate mapping.
 */
package com.wellato.middleware.dbcommons.dao;

import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads server_certificate, oldest change first.
 */
public class ServerCertificateDAO extends BaseDAO {

    /**
     * Ordering by id after updated_date gives rows with the same update time a fixed order.
     */
    private static final String ALL_CERTS = "select id, alias, discriminator, certificate_content,"
            + " privatekey_content, privatekey_password, keypass, domains, updated_date"
            + " from server_certificate order by updated_date, id";

    /**
     * Hands every certificate of the admin database to the consumer.
     */
    public void consumeAllCerts(Consumer<ServerCertificate> consumer) throws SQLException {
        // The mapper returns null because each row goes to the consumer as soon as it is read, and
        // nothing is collected.
        executeQuery(rs -> {
            while (rs.next()) {
                consumer.accept(toCertificate(rs));
            }
            return null;
        }, ALL_CERTS);
    }

    /**
     * The certificates of one tenant schema (blank: the admin database's own schema).
     */
    public List<ServerCertificate> getAllServerCertificates(String schemaName) throws SQLException {
        // The query runs on this DAO's connection through the manager, with the schema name passed
        // alongside the SQL.
        List<ServerCertificate> certificates = DatabaseManagerFactory.getDatabaseManager()
                .executeQueryAndCloseConnection(getConnection(), rs -> {
                    List<ServerCertificate> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(toCertificate(rs));
                    }
                    return list;
                }, StringUtils.trimToNull(schemaName), ALL_CERTS);
        // A null result from the manager becomes an empty, modifiable list, so callers never
        // receive null.
        return certificates != null ? certificates : new ArrayList<ServerCertificate>();
    }

    private static ServerCertificate toCertificate(ResultSet rs) throws SQLException {
        ServerCertificate certificate = new ServerCertificate();
        // getInt yields 0 when id is SQL NULL.
        certificate.setId(rs.getInt("id"));
        certificate.setAlias(rs.getString("alias"));
        String discriminator = rs.getString("discriminator");
        // A null or empty discriminator defaults to 'T'; otherwise only the first character is
        // kept, so "K" and "Key" both give 'K'.
        certificate.setDiscriminator(StringUtils.isEmpty(discriminator) ? 'T' : discriminator.charAt(0));
        certificate.setCertificateContent(rs.getString("certificate_content"));
        certificate.setPrivatekeyContent(rs.getString("privatekey_content"));
        certificate.setPrivatekeyPassword(rs.getString("privatekey_password"));
        certificate.setKeypass(rs.getString("keypass"));
        certificate.setDomains(rs.getString("domains"));
        certificate.setUpdatedTimestamp(rs.getTimestamp("updated_date"));
        return certificate;
    }
}
