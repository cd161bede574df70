/*
 * Supplies JDBC data sources: one for the admin database and one chosen by a schema context.
 */
package com.wellato.middleware.apps.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface DBConnectionResolver {
	
	DataSource getAdminDataSource() throws SQLException;

	DataSource getTenantDataSource(SchemaContext schemaContext) throws SQLException;
}
