/*
 * Contract for a request that holds service, user, session and language strings and renders itself
 * as XML text.
 */
package com.wellato.interfaces;

public interface SGNDataRequestInterface {
	public String generateXMLForRequest();

	public String getService();

	public void setService(String service);

	public String getUser();

	public void setUser(String user);

	public String getSession();

	public void setSession(String session);

	public String getLang();

	public void setLang(String lang);
}
