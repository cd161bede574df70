/*
 * Plain JDBC lookups of web app data on a connection from BaseDAO. Each method may first switch
 * the connection to a named schema with a USE statement. It then runs a parameterized select that
 * matches the app by webapp_name and reads only the first row. Both methods return null when there
 * is no connection or no matching row, and both close their result set, statements and connection
 * in a finally block.
 */
package com.wellato.middleware.apps.jdbc.dao;

import com.wellato.middleware.dbcommons.dao.BaseDAO;
import com.solvavo.middleware.common.Closer;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class WebAppInfoDAO extends BaseDAO {

	private static final Logger LOGGER = Logger.getLogger(WebAppInfoDAO.class);

	public InputStream getWebAppResourceBlob(String webappResourcePath, String webAppId, String schemaName)
			throws SQLException {
		PreparedStatement prepareStatement = null;
		Statement createStatement = null;
		ResultSet rs = null;
		Connection connection = getConnection();
		InputStream blobStream = null;
		try {
			// A missing connection is only logged as a warning, so the caller gets the same null
			// as for a missing row.
			if (connection != null) {

				createStatement = connection.createStatement();
				if (schemaName != null) {
					LOGGER.debug("Switching to schema -> " + schemaName);
					// USE runs on the same connection as the query below, so the query reads that
					// schema; a null name keeps the connection's default schema.
					createStatement.execute(new StringBuilder("USE ").append(schemaName).toString());
				}
				StringBuilder query = new StringBuilder();
				query.append(
						"SELECT webapp_content.webapp_content_part FROM webapp_content JOIN webapp ON webapp.webapp_id = webapp_content.webapp_id"
								+ " WHERE webapp.webapp_name=? AND webapp_content.webapp_resource_path=?");
				prepareStatement = connection.prepareStatement(query.toString());
				// The app name binds first and the resource path second, matching the order of the
				// placeholders in the query.
				prepareStatement.setString(1, webAppId);
				prepareStatement.setString(2, webappResourcePath);

				rs = prepareStatement.executeQuery();
				if (rs.next()) {
					blobStream = rs.getBlob("webapp_content_part").getBinaryStream();
				}
			} else {
				LOGGER.warn("Unable to get connection object to get application info");
			}
		} finally {
			Closer.closeAllQuietly(rs, prepareStatement, connection, createStatement);
		}
		return blobStream;

	}

	/**
	 * Returns the webapp_properties text of the app whose webapp_name equals appId, or null; the
	 * schema switch works as in the blob lookup.
	 */
	public String getWebAppProperties(String appId, String schemaName) throws SQLException {

		PreparedStatement prepareStatement = null;
		Statement createStatement = null;
		ResultSet rs = null;
		Connection connection = getConnection();
		String webAppProperties = null;

		try {
			if (connection != null) {

				createStatement = connection.createStatement();
				if (schemaName != null) {
					LOGGER.debug("Switching to schema -> " + schemaName);
					createStatement.execute(new StringBuilder("USE ").append(schemaName).toString());
				}
				String query = "select webapp_properties from webapp where webapp_name=?";
				prepareStatement = connection.prepareStatement(query.toString());
				prepareStatement.setString(1, appId);

				rs = prepareStatement.executeQuery();
				if (rs.next()) {
					webAppProperties = rs.getString("webapp_properties");
				}
			} else {
				LOGGER.warn("Unable to get connection object to get application info");
			}
		} finally {
			Closer.closeAllQuietly(rs, prepareStatement, connection, createStatement);
		}
		return webAppProperties;

	}

}
