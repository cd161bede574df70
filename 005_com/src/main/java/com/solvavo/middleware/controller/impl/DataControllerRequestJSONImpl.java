/*
 * A request backed by a Gson JsonObject: parameters are the object's top-level members, and
 * headers come from a map. The servlet constructor snapshots that map from the request. Cookies
 * are converted by the base class. It has no files, multi-valued parameters, source map, remote
 * address or original request. The session is an in-memory SessionImpl created on first use.
 */
package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.SessionImpl;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class DataControllerRequestJSONImpl extends AbstractDataControllerRequestImpl
{
	private Map<String, Object> headerMap;
	/**
	 * Must be non-null; the parameter methods and toString dereference it.
	 */
	private JsonObject jsonObject;
	private Session session_;
    private Map<String, Object>       attrMap_         = new HashMap<>(0);
    private HttpServletRequest		  request_	= null;

    public DataControllerRequestJSONImpl(JsonObject jsonObject, Map<String, Object> headerMap, Cookie[] cookies)
    {
    	this.headerMap=headerMap;
    	this.jsonObject = jsonObject;
		extractCookiesAndConvertToApacheCookies(cookies);
    }
    
    public DataControllerRequestJSONImpl(JsonObject jsonObject, HttpServletRequest request){
    	// Headers and cookies are read once here; later changes to the servlet request are not
    	// seen.
    	this(jsonObject, getHeaders(request), request.getCookies());
    }
    
    private static Map<String,Object> getHeaders(HttpServletRequest request){
		Map<String,Object> reqHeaderMap = new HashMap<>();
		Enumeration headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements()){
			String key = (String) headerNames.nextElement();
			// Keeps one value per header name, the first one getHeader gives.
			reqHeaderMap.put(key, request.getHeader(key));
		}
		return reqHeaderMap;
    }
    
    @Override
    public void updateOriginalRequest(HashMap<String, Object> m) {
        
    }


    @Override
    public String getParameter(String key) {
    	JsonElement valObj = jsonObject.get(key);
    	
		if(valObj != null)
		{
			// Primitives come back unquoted: "abc" gives abc and 5 gives "5". Arrays and objects
			// come back as JSON text, for example [1,2]. An explicit JSON null is not a primitive,
			// so it yields the string "null".
			if(valObj.isJsonPrimitive())
			{
				return valObj.getAsString();
			}
			else
				return valObj.toString();
		}
		return null;
    }


    @Override
    public String[] getParameterValues(String key) {
        // Always null, even when the key exists.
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
    
    @Override
    public Iterator<String> getParameterNames() {
    	
    	// The names are copied into a new set, so adding parameters later does not affect an
    	// iterator already returned.
    	Set<String> keys = new HashSet<String>();
    	
    	Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
    	 
        for (Map.Entry<String,JsonElement> entry : entrySet) 
        	keys.add(entry.getKey());
        
		return keys.iterator();
    }

    @Override
    public String[] getUploadedFileNames() {
        return null;
    }

    @Override
    public File getUploadedFile(String key) {
        return null;
    }

    @Override
    public File[] getUploadedFiles() {
        return null;
    }

    @Override
    public Session getSession() {
        if (session_ == null) {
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
    public boolean containsKeyInRequestContext(String key) {
        return attrMap_.containsKey(key);
    }

    @Override
    public boolean containsKeyInRequest(String key) {
        // True for members that hold an explicit JSON null as well.
        return jsonObject.has(key);
    }

    @Override
    public Map getSource() {
        return null;
    }

    @Override
    public Object getOriginalRequest() {
        return null;
    }

    @Override
    public String getHeader(String headerKey) {
        if(headerMap != null) {
        	// Tries the exact key, then its lower-case form. "Content-Type" finds an entry stored
        	// as "content-type", but other casings are not tried.
        	if(headerMap.get(headerKey) != null) 
        		return headerMap.get(headerKey).toString();
        	else if(headerMap.get(headerKey.toLowerCase()) != null) 
        		return headerMap.get(headerKey.toLowerCase()).toString();
        }
        return null;
    }

    @Override
    public Map<String, Object> getHeaderMap() {
        if(headerMap == null)
            headerMap = new HashMap<>();
        return headerMap;
    }

    @Override
    public String toString() {
        return "DataControllerRequestJSONImpl [headerMap=" + headerMap + ", jsonObject=" + jsonObject.toString() + ", session_=" + session_
                + ", attrMap_=" + attrMap_ + "]";
    }

    @Override
    public void addRequestParam_(String key, String value) {
    	// Adds or overwrites a string member in the JsonObject passed to the constructor, which is
    	// not copied.
    	jsonObject.addProperty(key,value);
    }

	public JsonObject getJsonObject() {
		// Returns the live object; changes to it change this request's parameters.
		return jsonObject;
	}

	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	@Override
	public String getRemoteAddr() {
		// Always null, because no remote address is kept.
		return null;
	}
}
