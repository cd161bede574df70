package com.solvavo.middleware.controller;

import com.solvavo.middleware.session.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * A request as the middleware sees it, whether built from an HTTP request or from a parameter map.
 */
public interface DataControllerRequest extends Cloneable {

    /**
     * Replaces the values of the wrapped request with the given map.
     */
    public void updateOriginalRequest(HashMap<String, Object> updatedRequest);

    /**
     * Gets the value of a parameter
     * 
     * @param key
     *            parameter name
     * @return parameter value
     */
    public String getParameter(String key);
    public String[] getParameterValues(String key);
    public Object getAttribute(String key);

    public void setAttribute(String key, Object value);
    
    public Iterator<String> getAttributeNames();

    /**
     * Returns the names of all parameters
     */
    public Iterator<String> getParameterNames();

    /**
     * Returns the names of all files uploaded
     */
    public String[] getUploadedFileNames();

    /**
     * Returns an instance of File which is uploaded using identifier given as
     * fileName
     * 
     * @param fileName
     * @return a File
     */
    public File getUploadedFile(String fileName);

    public File[] getUploadedFiles();

    public Session getSession();

    /**
     * When create is false this may return null if no session exists yet.
     */
    public Session getSession(boolean create);

    public void setSession(Session session);

    /**
     * The two checks separate keys held in the request context from those that are plain request
     * parameters.
     */
    public boolean containsKeyInRequestContext(String key);

    public boolean containsKeyInRequest(String key);

    public Map getSource();

    public Object getOriginalRequest();
    
    public String getHeader(String headerName);
    
    /**
     * @return
     *        {@link Map} containing headers from request
     */
    public Map<String, Object> getHeaderMap();
    
    /**
     * Adds one string parameter to the request after it has been built.
     */
    public void addRequestParam_(String key, String value);

    public String getRemoteAddr();

    /**
     * Narrows Cloneable so a copy can be taken without a cast.
     */
    public DataControllerRequest clone();
    
    public Map<String, Cookie> getCookies();
}
