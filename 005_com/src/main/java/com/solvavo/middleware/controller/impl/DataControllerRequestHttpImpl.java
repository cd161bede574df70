/*
 * Wraps a servlet HttpServletRequest as a DataControllerRequest. It lays a map of extra string
 * parameters over the servlet's parameters, and a case-insensitive header map, parsed from the
 * "httpheaders" extra parameter, over the servlet's headers. Parameter and header lookups check
 * these maps first and fall back to the wrapped request. Attributes are kept in a private map,
 * apart from the servlet request's own attributes. Uploaded files are reachable only when the
 * wrapped request is a KHttpServletRequestWrapper; otherwise the file methods return null.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DataControllerRequestHttpImpl extends AbstractDataControllerRequestImpl {

    private HttpServletRequest                request_          = null;
    private HashMap<String, String>           additionalParams_ = new HashMap<String, String>(0);
    private HashMap<String, Object>           attrMap_          = new HashMap<String, Object>(0);
	/**
	 * CASE_INSENSITIVE_ORDER makes "Accept" and "accept" the same key, so a later pair with either
	 * spelling replaces the earlier one.
	 */
	private Map<String, String>               headersMap  		= new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Does nothing here, because parameters come from the wrapped servlet request and the extra
     * map.
     */
    @Override
    public void updateOriginalRequest(HashMap<String, Object> m) {

    }

    /**
     * The extra map must be filled before extractHeaders reads "httpheaders": for example,
     * {"httpheaders" -> "{X-Id=7, Accept=text/plain}"} puts X-Id=7 and Accept=text/plain in
     * headersMap.
     */
    public DataControllerRequestHttpImpl(HttpServletRequest request, HashMap<String, String> params) {
        request_ = request;
        if (params != null) {
            additionalParams_.putAll(params);
        }

        extractHeaders(additionalParams_!=null?additionalParams_.get("httpheaders"):null);
        extractCookiesAndConvertToApacheCookies(request.getCookies());
    }

	// Parses a "{key=value, key=value}" string into headersMap
	private Map<String, String> extractHeaders(String headersString) {
		if(headersString == null || headersString.length() == 0)  return headersMap;
		
		// Drops the first and last characters (the braces) and then splits on commas, so a header
		// value cannot itself contain a comma.
		headersString=headersString.substring(1, headersString.length()-1);
		String []headers_ = headersString.split(",");
		for(int i=0; i<headers_.length; i++){
			String header = headers_[i];
			header = header.trim();
			// Skips empty pieces, for example from "{}" or a trailing comma.
			if(header == null || header.length() == 0) continue;
			
			// Splits at the first '=' only, so a value may itself contain '=' or be empty; a pair with
			// no '=' throws ArrayIndexOutOfBoundsException.
			String[] keyValuePair = header.split("=", 2);
			headersMap.put(keyValuePair[0].trim(), keyValuePair[1].trim());
		}
		return headersMap;
	}


    
	@Override
	public String getParameter(String key) {
		// An extra parameter shadows a servlet parameter of the same name.
		String val = additionalParams_ != null ? additionalParams_.get(key):null;
		if(val == null) val=request_.getParameter(key);
		return val;
	}

	@Override
	public String[] getParameterValues(String key) {
		String[] vals = null;
		String val = additionalParams_ != null ? additionalParams_.get(key):null;
		// An extra value replaces all servlet values with one element: extra id="5" over a query
		// id=1&id=2 gives ["5"].
		if(val == null) vals=request_.getParameterValues(key);
		else vals = new String[]{val};
		return vals;
	}

	@Override
	public Iterator<String> getParameterNames() {
		// A set is used so a name present in both sources appears once; iteration order is
		// unspecified.
		Set<String> keys = new HashSet<String>();
		Map map = request_.getParameterMap();
		if(map != null) keys.addAll(map.keySet());
		if(additionalParams_ !=null) keys.addAll(additionalParams_.keySet());
		return keys.iterator();
	}   

    /**
     * Matches on File.getName(), the last path component, and returns the first match.
     */
    public File getUploadedFile(final String name) {
    	if (name == null) return null;
        if (request_ instanceof KHttpServletRequestWrapper) {
            KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
            List<File> files = krequest.getUploadedFiles();
            for (File file : files) {
                if (name.equals(file.getName())) {
                    return file;
                }
            }            
        }
        return null;
    }

    @Override
    public String[] getUploadedFileNames() {
        if (request_ instanceof KHttpServletRequestWrapper) {
            KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
            List<File> files = krequest.getUploadedFiles();
            String[] fileNames = new String[files.size()];
            int i = 0;
            for (File file : files) {
                fileNames[i++] = file.getName();
            }
            return fileNames;
        }
        return null;
    }

    @Override
    public File[] getUploadedFiles() {
        if (request_ instanceof KHttpServletRequestWrapper) {
            KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
            List<File> files = krequest.getUploadedFiles();
            return files.toArray(new File[files.size()]);
        }
        return null;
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

    /**
     * Holds only the servlet's parameters, not the extra ones.
     */
    @Override
    public Map getSource() {
        return request_.getParameterMap();
    }

    @Override
    public Session getSession() {
        // Each call wraps the servlet session in a new HttpSessionImpl.
        HttpSession ses = request_.getSession();
        if (ses == null) {
            return null;
        }
        return new HttpSessionImpl(ses);
    }

    @Override
    public Session getSession(boolean flag) {
        // With flag false, returns null when the container has no session yet.
        HttpSession ses = request_.getSession(flag);
        if (ses == null) {
            return null;
        }
        return new HttpSessionImpl(ses);
    }

    @Override
    public boolean containsKeyInRequestContext(String key){
        return attrMap_.containsKey(key);
    }

    @Override
    public boolean containsKeyInRequest(String key) {
        // True if either the extra map or the servlet request has the key.
        return getParameter(key)!=null;
    }

    /**
     * Not Required
     */
    @Override
    public void setSession(Session session) {
        // Sessions come from the servlet container, so they cannot be replaced.
        throw new RuntimeException("Not Required for HTTP Request");
    }

    @Override
    public Object getOriginalRequest() {
        return request_;
    }

    @Override
    public String getHeader(String key) {
        // Parsed headers win over the servlet's own headers, matched without regard to case.
        if(headersMap.containsKey(key)) {
			return headersMap.get(key);
		}
        return request_.getHeader(key);
    }

    @Override
    public void addRequestParam_(String key, String value) {
        if (additionalParams_ == null) {
            additionalParams_ = new HashMap<String, String>();
        }

        // Replaces any earlier extra value and shadows a servlet parameter of that name.
        additionalParams_.put(key, value);
    }

	@Override
	public String getRemoteAddr() {
		return request_.getRemoteAddr();
	}

    public DataControllerRequest clone(){
    	super.clone();
    	// Passing null params means the constructor parses no headers but converts the servlet's
    	// cookies again. The maps are then copied entry by entry, so the clone's maps change
    	// independently while attribute values remain shared objects.
    	DataControllerRequestHttpImpl newRequest = new DataControllerRequestHttpImpl(request_, null);
    	newRequest.additionalParams_.putAll(additionalParams_);
    	newRequest.attrMap_.putAll(attrMap_);
    	newRequest.cookies.putAll(cookies);
    	newRequest.headersMap.putAll(headersMap);
    	return newRequest;
    }
    
	@Override
	public Map<String, Object> getHeaderMap() {
		// Reads only the servlet's headers, not headersMap; for a repeated header, getHeader gives
		// only the first value.
		Map<String,Object> reqHeaderMap = new HashMap<>();
		Enumeration headerNames = request_.getHeaderNames();
		while(headerNames.hasMoreElements()){
			String key = (String) headerNames.nextElement();
			reqHeaderMap.put(key, request_.getHeader(key));
		}
		return reqHeaderMap;
	}
}
