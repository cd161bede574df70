/*
 * Spring-managed transactional service that fetches one stored piece of web app content by
 * resource path and app id, passing the call straight to the injected WebAppContentDAO.
 */
package com.wellato.middleware.apps.service;

import com.wellato.middleware.apps.jdbc.dao.WebAppContentDAO;
import com.wellato.middleware.apps.jdbc.model.WebAppContent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("webAppContentService")
@Transactional
public class WebAppContentService {

	@Autowired
	private WebAppContentDAO webAppContentDAO;

	public WebAppContentService() {
	}

	public WebAppContent getWebAppContent(String webappResourcePath, String webAppId) {
		return webAppContentDAO.getWebAppContentPart(webappResourcePath, webAppId);
	}
}
