package com.wellato.middleware.dbcommons.dao;

import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.wellato.middleware.common.Closer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells whether the server is registered with an environment.
 */
public class EnvironmentDao extends BaseDAO {

    /**
     * True when the first row of the environment table (server_environment) has an environment
     * guid. Uses the bean's DataSource, or the admin database when it has none.
     */
    public boolean isEnvironmentRegistered(EnvironmentConfigBean configBean) throws SQLException {
        String table = SqlNames.checked(StringUtils.defaultIfBlank(configBean.getEnvironmentTableName(),
                "server_environment"));
        DataSource dataSource = configBean.getDataSource();
        Connection connection = dataSource != null ? dataSource.getConnection() : getConnection();
        if (connection == null) {
            return false;
        }
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.prepareStatement("select environment_guid from " + table);
            statement.setMaxRows(1);
            rs = statement.executeQuery();
            return rs.next() && StringUtils.isNotBlank(rs.getString("environment_guid"));
        } finally {
            Closer.closeAllQuietly(rs, statement, connection);
        }
    }
}
