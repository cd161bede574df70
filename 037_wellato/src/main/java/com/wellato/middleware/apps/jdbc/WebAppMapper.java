/*
 * Spring row mapper that copies only the webapp_properties text column of a row into a new WebApp.
 */
package com.wellato.middleware.apps.jdbc;

import com.wellato.middleware.apps.jdbc.model.WebApp;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class WebAppMapper implements RowMapper<WebApp> {

	@Override
	public WebApp mapRow(ResultSet rs, int rowNum) throws SQLException {
		WebApp webApp = new WebApp();
		webApp.setWebappProperties(rs.getString("webapp_properties"));
		return webApp;
	}

}
