/*
 * Reads the webapp_properties column of the webapp row with the given name and maps it to a WebApp
 * through WebAppMapper.
 */
package com.wellato.middleware.apps.jdbc.dao;

import com.wellato.middleware.apps.jdbc.WebAppMapper;
import com.wellato.middleware.apps.jdbc.model.WebApp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository("webAppDAO")
public class WebAppDAO {

	@Autowired
	private JdbcTemplate appsJdbcTemplate;

	public WebApp getWebAppMetaFile(String webAppName) {

		String query = "select webapp_properties from webapp where webapp_name=?";
		// queryForObject throws instead of returning null when no app has this name, and also
		// throws if several rows match.
		return appsJdbcTemplate.queryForObject(query, new Object[] { webAppName }, new WebAppMapper());
	}
}
