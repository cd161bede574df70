package com.solvavo.middleware.controller;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * Data Controller Response
 * 
 * 
 * 
 */
public interface DataControllerResponse 
{
	/**
	 * Attributes are server-side values kept with the response; headers and cookies meant for the
	 * client are set separately.
	 */
	public void setAttribute(String name, Object value);
	public Object getAttribute(String name);
	public Iterator<String> getAttributeNames();
	public void setResponse(String response);
	public String getResponse();
	public void setCharsetEncoding(String charset);
	public String getCharsetEncoding();
	
    /**
     * method to set Response status code
     * 
     * @param statusCode status code
     *
     */
    public void setStatusCode(int statusCode);

    /**
     * method to get Response status code
     * 
     * @return status code
     *
     */
    
    public int getStatusCode();
    /**
     * 
     * method to set list of cookies
     * 
     * 
     *
     * @param cookies
     *            to be set into Response cookies
     */
    public void setCookies(List<Cookie> cookies);
	/**
	 * Cookies set through setCookies are kept apart from setDeviceCookies, and each list has its
	 * own getter.
	 */
	public List<Cookie> getCookies();
    public void setLocation(String location);
    public String getLocation();
    
    /**
     * method to set different headers
     * 
     * @param headers Map of Header and header values
     *
     * 
     */
    public void setHeaders(Map<String, String> headers);

    /**
     * method to get different headers
     * 
     * @return Map of Header and header values
     *
     * 
     */
    public Map<String, String> getHeaders();
    
    /**
     * 
     * method to set list of device cookies to be set
     * 
     * 
     *
     * @param cookies
     */
    public void setDeviceCookies(List<Cookie> cookies);
	
    /**
     * 
     * method to get list of device cookies 
     * 
     * 
     *
     * @return list of cookies
     */
	public List<Cookie> getDeviceCookies();

    /**
     * 
     * method to set different headers to the device
     * 
     * 
     *
     * @param headers
     */
    public void setDeviceHeaders(Map<String, String> headers);

    /**
     * method to get different headers to the device
     *
     * 
     */
    public Map<String, String> getDeviceHeaders();
    
    /**
     * 
     * Clones the DataControllerResponse
     * 
     * 
     *
     * 
     * @return DataControllerResponse
     */
	public DataControllerResponse clone();

}
