package com.wellato.middleware.dbcommons.dao;

import com.wellato.middleware.db.manager.DatabaseManagerFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The environment settings of the server or of a tenant.
 *
 * Single tenant: the first row of server_environment. Multi-tenant: the tenant's row of
 * server_tenant_environment (tenant_id, schema_name and the server_environment columns), and the
 * settings in the server_configuration table of the tenant's schema.
 */
public class EnvironmentDetailsDAO extends BaseDAO {

    /**
     * Hands each column of the environment row (name in lower case, value as text) to the
     * consumer.
     *
     * @param tenantIdentifier the tenant, or blank for the server's own environment
     */
    public void getEnvironmentDetails(String tenantIdentifier, BiConsumer<String, String> consumer)
            throws SQLException {
        if (StringUtils.isBlank(tenantIdentifier)) {
            executeQuery(rs -> firstRowColumns(rs, consumer), "select * from server_environment");
        } else {
            executeQuery(rs -> firstRowColumns(rs, consumer),
                    "select * from server_tenant_environment where tenant_id = ?", tenantIdentifier);
        }
    }

    /**
     * Hands the settings (prop_name, prop_value) of the tenant schema's server_configuration to
     * the consumer.
     */
    public void getTenantSpecificConfigurationProperties(String tenantIdentifier, String schemaName,
            BiConsumer<String, String> consumer) throws SQLException {
        DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), rs -> {
            while (rs.next()) {
                consumer.accept(rs.getString("prop_name"), rs.getString("prop_value"));
            }
            return null;
        }, SqlNames.checked(schemaName), "select prop_name, prop_value from server_configuration");
    }

    /**
     * Hands the schema name of every tenant to the consumer.
     */
    public void getAllTenantSchemas(Consumer<String> consumer) throws SQLException {
        executeQuery(rs -> {
            while (rs.next()) {
                String schema = rs.getString(1);
                if (StringUtils.isNotBlank(schema)) {
                    consumer.accept(schema);
                }
            }
            return null;
        }, "select distinct schema_name from server_tenant_environment");
    }

    private static Void firstRowColumns(ResultSet rs, BiConsumer<String, String> consumer) throws SQLException {
        if (rs.next()) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                consumer.accept(metaData.getColumnLabel(i).toLowerCase(java.util.Locale.ROOT), rs.getString(i));
            }
        }
        return null;
    }
}
