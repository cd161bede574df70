package com.solvavo.middleware.controller;

import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.session.Session;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * Clone returns a DataControllerRequest, so implementations must override Object.clone as public.
 */
public interface DataControllerRequest extends Cloneable {

    /**
     * Replaces entries in the underlying request with the values in the given map.
     */
    void updateOriginalRequest(Map<String, Object> conversionMap);

    String getParameter(String name);

    String[] getParameterValues(String name);

    <T> T getAttribute(String name);

    <T> void setAttribute(String key, T value);

    Iterator<String> getAttributeNames();

    Iterator<String> getParameterNames();

    String[] getUploadedFileNames();

    File getUploadedFile(String fileName);

    File[] getUploadedFiles();

    Session getSession();

    /**
     * The flag says whether to create a session when none exists.
     */
    Session getSession(boolean create);

    void setSession(Session session);

    boolean containsKeyInRequestContext(String key);

    boolean containsKeyInRequest(String key);

    Map<String, String[]> getSource();

    /**
     * Use to get the original request object this can be either be an
     * httpservletrequest or a kvrequest hashmap
     * 
     * please type cast the object according to your requirement
     * 
     * @return the original request object
     */
    @Deprecated
    Object getOriginalRequest();

    String getHeader(String name);

    Map<String, Object> getHeaderMap();

    String getRemoteAddr();

    Map<String, Cookie> getCookies();

    DataControllerRequest clone();

    /**
     * The trailing underscore is part of the name and has to be kept by callers and implementors.
     */
    void addRequestParam_(String key, String value);
    
    /**
     * Can throw AppRegistryException while looking up the services manager.
     */
    public ServicesManager getServicesManager() throws AppRegistryException;

    String getQueryString();
}
