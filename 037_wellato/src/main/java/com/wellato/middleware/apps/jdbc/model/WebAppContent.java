package com.wellato.middleware.apps.jdbc.model;

import java.sql.Blob;

/**
 * One stored resource of a web app, keyed by its resource path and owning web app id.
 */
public class WebAppContent {

	private int webAppContentId;
	private int webAppId;
	/**
	 * A JDBC Blob is normally valid only while its connection or transaction is open, so read it
	 * before that ends.
	 */
	private Blob webAppContentPart;
	private String webAppResourcePath;

	/**
	 * @return the webAppResourcePath
	 */
	public String getWebAppResourcePath() {
		return webAppResourcePath;
	}

	/**
	 * @param webAppResourcePath the webAppResourcePath to set
	 */
	public void setWebAppResourcePath(String webAppResourcePath) {
		this.webAppResourcePath = webAppResourcePath;
	}

	/**
	 * @return the webAppContentId
	 */
	public int getWebAppContentId() {
		return webAppContentId;
	}

	/**
	 * @param webAppContentId the webAppContentId to set
	 */
	public void setWebAppContentId(int webAppContentId) {
		this.webAppContentId = webAppContentId;
	}

	/**
	 * @return the webAppId
	 */
	public int getWebAppId() {
		return webAppId;
	}

	/**
	 * @param webAppId the webAppId to set
	 */
	public void setWebAppId(int webAppId) {
		this.webAppId = webAppId;
	}

	/**
	 * @return the webAppContentPart
	 */
	public Blob getWebAppContentPart() {
		return webAppContentPart;
	}

	/**
	 * @param webAppContentPart the webAppContentPart to set
	 */
	public void setWebAppContentPart(Blob webAppContentPart) {
		this.webAppContentPart = webAppContentPart;
	}

}
