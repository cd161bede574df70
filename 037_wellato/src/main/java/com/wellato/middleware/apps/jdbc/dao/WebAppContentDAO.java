/*
 * Fetches one stored content part of a web app: it joins webapp_content to webapp on webapp_id,
 * filters by the app's name and the resource path, and maps the single row with
 * WebAppContentMapper.
 */
package com.wellato.middleware.apps.jdbc.dao;

import com.wellato.middleware.apps.jdbc.WebAppContentMapper;
import com.wellato.middleware.apps.jdbc.model.WebAppContent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository("webAppContentDAO")
public class WebAppContentDAO extends BaseContentDAO {

	@Autowired
	private JdbcTemplate appsJdbcTemplate;
	
	public WebAppContent getWebAppContentPart(String webappResourcePath, String webAppId) {
		String query = "SELECT webapp_content.webapp_content_part FROM "
				+ "webapp_content JOIN webapp ON webapp.webapp_id = webapp_content.webapp_id WHERE "
				+ "webapp.webapp_name=? AND webapp_content.webapp_resource_path=?";
		// Placeholders are bound in order, so webAppId fills webapp.webapp_name and
		// webappResourcePath fills the resource path; queryForObject throws if no row or more than
		// one row matches.
		return appsJdbcTemplate.queryForObject(query,
				new Object[] { webAppId, webappResourcePath }, new WebAppContentMapper());
	}

	
}
