/*
 * Spring row mapper that turns a row's webapp_content_part column into a WebAppContent holding
 * that value as a Blob; no other column is read.
 */
package com.wellato.middleware.apps.jdbc;

import com.wellato.middleware.apps.jdbc.model.WebAppContent;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class WebAppContentMapper implements RowMapper<WebAppContent> {

	public WebAppContent mapRow(ResultSet rs, int rowNum) throws SQLException {

		WebAppContent webAppContent = new WebAppContent();
		webAppContent.setWebAppContentPart(rs.getBlob("webapp_content_part"));
		return webAppContent;
	}

}
