/*
 * Resolves the admin data source through MiddlewareDbManager; the tenant method returns null for
 * every schema context.
 */
package com.wellato.middleware.apps.jdbc;

import com.solvavo.middleware.environment.MiddlewareDbManager;

import java.sql.SQLException;

import javax.sql.DataSource;

public class DBConnectionResolverImpl implements DBConnectionResolver {

	public DataSource getAdminDataSource() throws SQLException {
		return MiddlewareDbManager.getAdminDataSource();
	}
	
	public DataSource getTenantDataSource(SchemaContext schemaContext) throws SQLException {
		
		//Not in use as of now
		return null;
	}

}
