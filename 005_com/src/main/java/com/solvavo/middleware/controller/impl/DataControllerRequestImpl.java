/*
 * Implements DataControllerRequest without a servlet, using a name-to-values map built from a
 * caller's map, plus an optional header map, remote address and cookies. updateOriginalRequest
 * sorts input values by type: String arrays are stored as they are, Strings are appended through
 * addRequestParam_, Files are collected as uploads, and other types are dropped. The session is a
 * SessionImpl created on first use and held by the instance, and setSession can replace it.
 * Attributes are kept in a map of their own.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.SessionImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

public class DataControllerRequestImpl extends AbstractDataControllerRequestImpl
{
    private HashMap<String, String[]> paramMap_        = null; 
    private HashMap<String, Object>   attrMap_         = new HashMap<String, Object>(0);
    private List<File>                files            = new ArrayList<File>(0);
    private Map<String, Object>       headerMap        = null;
    private String					  remoteAddr;
    private Session 				  session_		   = null;

    public void updateOriginalRequest(HashMap<String, Object> m)
    {
    	// Returns before paramMap_ is created, so it stays null; clone relies on this and creates
    	// the map itself.
    	if(m == null) return;
    	
        // Each call replaces paramMap_ and discards earlier parameters, while files are appended
        // to the existing list.
        paramMap_ = new HashMap<String, String[]> (m.size());
        for(String key : m.keySet() )
        {
            Object param = m.get(key);
            
            if(param instanceof String[])
                paramMap_.put(key, (String[])param);
            else if( param instanceof String)
            {
                // Goes through addRequestParam_ so a single String is stored as a one-element
                // array, or appended to an existing array for that key.
                addRequestParam_(key, (String)param);
            }
            else if( param instanceof File)
            {
                files.add((File)param);
            }
        }
    }

    public DataControllerRequestImpl(HashMap<String, Object> m){
        this(m,null);
    }
    
    public DataControllerRequestImpl(HashMap<String, Object> m, HashMap<String,Object> headerMap){
    	this(m,headerMap,null);
    }
    
    public DataControllerRequestImpl(HashMap<String, Object> m, HashMap<String,Object> headerMap, String remoteAddr){
        this(m,headerMap,remoteAddr,null);
    }

	public DataControllerRequestImpl(HashMap<String, Object> m, HashMap<String, Object> headerMap, String remoteAddr,
			Cookie[] cookies) {
		// Parameters are loaded first. The header map is kept by reference, so later changes the
		// caller makes to it are visible here.
		updateOriginalRequest(m);
		this.headerMap = headerMap;
		this.remoteAddr = remoteAddr;
		extractCookiesAndConvertToApacheCookies(cookies);
	}

	@Override
	public String getParameter(String key) {
		String[] val = paramMap_.get(key);
		// Returns only the first of several values.
		return val != null ? val[0]:null;
	}   

    @Override
    public String[] getParameterValues(String key) {
        return paramMap_.get(key);
    }


    public Iterator<String> getParameterNames() {
        return paramMap_.keySet().iterator();       
    }   

    public File getUploadedFile(final String name) {
        for (File file : files) {
            // Matches on File.getName() and returns the first file with that name.
            if (name.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }

    @Override
    public String[] getUploadedFileNames() {
        String[] fileNames = new String[files.size()];
        int i = 0;
        for (File file : files) {
            fileNames[i++] = file.getName();
        }
        return fileNames;
    }

    @Override
    public File[] getUploadedFiles() {
        return files.toArray(new File[files.size()]);
    }

    @Override
    public Object getAttribute(String key) {
        return attrMap_.get(key);
    }

    @Override
    public void setAttribute(String key, Object val) {
        attrMap_.put(key, val);
    }

    @Override
    public Iterator<String> getAttributeNames() {
        return attrMap_.keySet().iterator();
    }

    @Override
    public Map getSource()
    {
        return paramMap_;
    }

    @Override
    public Session getSession() {
        if (session_ == null) {
            // Created once and cached; the flag is ignored, so getSession(false) also creates a
            // session.
            session_ = new SessionImpl();
        }
        return session_;
    }

    @Override
    public Session getSession(boolean flag) {
        if (session_ == null) {
            session_ = new SessionImpl();
        }
        return session_;
    }
    
    @Override
    public void setSession(Session session) {
        session_ = session;
    }

    @Override
    public boolean containsKeyInRequestContext(String key){
        return attrMap_.containsKey(key);
    }

    @Override
    public boolean containsKeyInRequest(String key) {
        return paramMap_.containsKey(key);
    }

    @Override
    public Object getOriginalRequest() {
        // There is no underlying transport request to return.
        return null;
    }

    @Override
    public String getHeader(String headerKey) {
        if(headerMap != null){
            // Values are turned into strings with toString(); the lookup is case-sensitive because
            // a plain HashMap is used.
            return headerMap.get(headerKey)!=null ? headerMap.get(headerKey).toString(): null;
        }
        return null;
    }

    @Override
    public void addRequestParam_(String key, String value) {
        // Appends by building a longer array: existing ["a"] plus "b" gives ["a","b"], and the old
        // array is replaced, not changed in place.
        if(paramMap_.get(key) != null)
        {
            String [] values = new String[paramMap_.get(key).length + 1 ];
            System.arraycopy(paramMap_.get(key), 0, values, 0, values.length-1);
            values[values.length-1] = value;
            paramMap_.put(key, values);
        }
        else
        {
            String[] values = new String[1];
            values[0] = value;
            paramMap_.put(key, values);
        }
    }

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}
    @Override
    public DataControllerRequest clone(){
    	super.clone();
    	// The cast selects the one-argument constructor; a null map leaves the new paramMap_ null
    	// until the copy below creates it. All copies are shallow, so the same arrays, files and
    	// attribute objects are shared.
    	DataControllerRequestImpl newRequest = new DataControllerRequestImpl((HashMap<String, Object>) null);
    	if(paramMap_ != null){
    		if(newRequest.paramMap_ == null) newRequest.paramMap_ = new HashMap<>();
    		newRequest.paramMap_.putAll(paramMap_);
    	}
    	// The header map and remote address are copied to the clone.
    	if(headerMap != null) newRequest.headerMap = new HashMap<>(headerMap);
    	newRequest.remoteAddr = remoteAddr;
    	newRequest.attrMap_.putAll(attrMap_);
    	newRequest.files.addAll(files);
    	newRequest.cookies.putAll(cookies);
    	return newRequest;
    }

	@Override
	public Map<String, Object> getHeaderMap() {
		// Creates and stores an empty map, so headers a caller puts into it are later seen by
		// getHeader.
		if(headerMap == null){
			headerMap = new HashMap<>();
		}
		return headerMap;
	}
}
