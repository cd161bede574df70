/*
 * Abstract source of one web app content part, looked up by resource path and app id.
 */
package com.wellato.middleware.apps.jdbc.dao;

import com.wellato.middleware.apps.jdbc.model.WebAppContent;

public abstract class BaseContentDAO {

	public abstract WebAppContent getWebAppContentPart(String webappResourcePath, String webAppId);
	
	
}
