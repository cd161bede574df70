package com.wellato.middleware.dbcommons.dao;

import com.wellato.middleware.dbcommons.entity.DatabaseProperties;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.function.Consumer;

/**
 * Reads the settings of a configuration table (such as server_configuration).
 */
public class DatabasePropertiesDao extends BaseDAO {

    /**
     * Hands the settings changed after the given time (all of them for null) to the consumer,
     * oldest change first.
     *
     * @param tableName the configuration table (a plain or schema-qualified name)
     */
    public void getUpdatedConfigPropsFromDatabase(String tableName, Timestamp after,
            Consumer<DatabaseProperties> consumer) throws SQLException {
        String query = "select prop_name, prop_value, prop_type, updated_date from " + SqlNames.checked(tableName)
                + (after != null ? " where updated_date > ?" : "") + " order by updated_date";
        Object[] params = after != null ? new Object[] {after} : new Object[0];
        executeQuery(rs -> {
            while (rs.next()) {
                DatabaseProperties properties = new DatabaseProperties();
                properties.setPropertyName(rs.getString("prop_name"));
                properties.setPropertyValue(rs.getString("prop_value"));
                properties.setPropertyType(rs.getString("prop_type"));
                properties.setLastUpdatedTime(rs.getTimestamp("updated_date"));
                consumer.accept(properties);
            }
            return null;
        }, query, params);
    }
}
