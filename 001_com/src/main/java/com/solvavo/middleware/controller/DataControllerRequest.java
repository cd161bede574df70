package com.solvavo.middleware.controller;

import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.session.Session;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * The abstraction of a request, usable with both HTTP and non-HTTP data sources.
 *
 * It also contains specific methods for accessing uploaded files.
 *
 */
public interface DataControllerRequest extends Cloneable {

  /**
   * method updateOriginalRequest updates the underlying original request
   *
   * @param original map of values to update the original request with
   *
   */
  public void updateOriginalRequest(final Map<String, Object> original);
	
	/**
	 * method getParameter
	 * 
	 * @param name Name of the Parameter
	 * @return Value of the Parameter
	 * 
	 */
	public String getParameter(final String name);
	
	/**
	 * method getParameterValues
	 * 
	 * @param name
	 *            Name of the Parameter
	 * @return Value of the Parameter
	 */
	public String[] getParameterValues(final String name);
	
	/**
	 * method to get Attributes
	 * 
	 * @param name Attribute Name
	 * @return Attribute Value
	 * 
	 */
	public Object getAttribute(final String name);
	
	/**
	 * method to set Attribute Name and Value
	 * 
	 * @param name Attribute Name
	 * @param value Attribute Value
	 * 
	 */
	public void setAttribute(final String name, final Object value);
	
	/**
	 * method to get Attribute names Iterator
	 * 
	 * @return Iterator of Attribute names accepted by the Request
	 * 
	 */
	public Iterator<String> getAttributeNames();
	
	/**
	 * method to get Parameter names Iterator
	 * 
	 * @return Iterator of Parameter names accepted by the Request
	 * 
	 */
	public Iterator<String> getParameterNames();
    
    /**
     * Names of the parameters that carried uploaded files, matching the names accepted by
     * getUploadedFile.
     */
    public String[] getUploadedFileNames();
	
	/**
	 * method to get File Attachment given the parameter name.
	 * 
	 * @param paramName name of the parameter that is the file attachment.
	 * @return File
	 * 
	 */
	public File getUploadedFile(String paramName);
	
	/**
	 * method that returns an array of all file attachments that came with the request
	 * 
	 * @return File[] array of files
	 * 
	 * @see getUploadedFile
	 */
	public File[] getUploadedFiles();
	
	/**
	 * Gets the Sesssions attached.
	 * 
	 * @return Session
	 */
	public Session getSession();

	/**
	 * 
	 * Gets the session
	 * 
	 * @param create create flag
	 * @return Session
	 */
	Session getSession(boolean create);
	
	/**
	 * Sets the session for the data controller request
	 * 
	 * @param session
	 *            to be set internally to the data controller request
	 */
	public void setSession(final Session session);
	
	/**
	 * Tests only the request context; containsKeyInRequest tests the request itself, so a key can
	 * be present in one and missing from the other.
	 */
	public boolean containsKeyInRequestContext(final String key);
	
	/**
	 * Checks the request parameters, which are separate from the request context.
	 */
	public boolean containsKeyInRequest(final String key);
	
	/**
	 * Gets source of the underlying data driving this request in the way the call came, after parsing.
	 *
	 * @return Map
	 */
	public Map<String,String[]> getSource();
    
    /**
     * Method to get the underlying original request.
     * 
     * @return Object
     */
    @Deprecated
    public Object getOriginalRequest();
    
    /**
     * method to get a header in the request
     * 
     * @param headerName Name of the header
     * @return Header Value 
     */
    public String getHeader(String headerName);
    
    /**
     * gets all headers present in the request
     * 
     * @return Map header map 
     */
    public Map<String, Object> getHeaderMap();
    
    /**
     * gets the remote address from the request
     * 
     * @return String remote address 
     */
    public String getRemoteAddr();
    
    /**
     * gets all the cookies from the request
     * 
     * @return Map cookies map 
     */
    public Map<String, Cookie> getCookies();
    
    /**
     * 
     * Clones the DataControllerRequest
     * 
     * @return DataControllerRequest
     */
    public DataControllerRequest clone();
	
	/**
	 * 
	 * method addRequestParam is to be overridden to add a request param by the
	 * impl classes
	 *
	 * @param key
	 *            param string
	 * @param value
	 *            value string add into the request param map
	 */
	public void addRequestParam_(final String key, final String value);
	
	/**
     * 
     * method returns service manager instance to be used by data controller services
     * 
     * @return ServicesManager 
     * @throws AppRegistryException 
     */
    public ServicesManager getServicesManager() throws AppRegistryException;
    
    /** The method returns the query string of the request if any 
	 * @return A queryString of the request 
	 */
	public String getQueryString();
}
