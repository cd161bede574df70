package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestListener;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.SessionImpl;
import com.solvavo.middleware.utilities.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * <p>
 *     A DataControllerRequest implementation wrapping a requests with a map of parameters.
 *     i.e. an HTTP POST request.
 * </p>
 */
public class DataControllerRequestImpl extends AbstractDataControllerRequestImpl {
    
    /**
     * A map of parameters passed with the request.
     */
    private Map<String, String[]> paramMap;

    /**
     * A map that holds the request headers.
     */
    private Map<String, Object> headerMap;

    /**
     * A list containing the details of the files uploaded with this request.
     */
    private final List<File> files = new ArrayList<>();

    /**
     * Listener to keep track of session and (session) attribute events.
     */
    private final DataControllerRequestListener listener;

    /**
     * Remote address supplied for this request.
     */
    private final String remoteAddress;

    /**
     * Query parameters string, if present.
     */
    private String queryString;

    /**
     * <p>
     *     Creates an instance of this request with the given request Map.
     * </p>
     * @param reqMap map that contains the request parameters
     */
    public DataControllerRequestImpl(Map<String, Object> reqMap) {
        this(reqMap, null);
    }

    /**
     * <p>
     *     Creates an instance of this request with the Map that contains the request parameters
     *     and the headers.
     * </p>
     * @param reqMap Map that contains the request parameters
     * @param headerMap Map that contains the request headers
     */
    public DataControllerRequestImpl(Map<String, Object> reqMap,Map<String,Object> headerMap) {
        this(reqMap, headerMap, null);
    }

    /**
     * <p>
     *     Creates an instance of this request with the Map that contains the request parameters
     *     and the headers and the remote address.
     * </p>
     * @param reqMap Map that contains the request parameters
     * @param headerMap Map that contains the request headers
     * @param remoteAddr Remote address of the client or server.
     */
    public DataControllerRequestImpl(Map<String, Object> reqMap, Map<String,Object> headerMap,
                                     String remoteAddr) {
        this(reqMap, headerMap, remoteAddr, null, null);
    }

    /**
     * <p>
     *     Creates an instance of this request with the Map that contains the request parameters,
     *     the headers, the remote address and the request listener.
     * </p>
     * @param reqMap Map that contains the request parameters
     * @param headerMap Map that contains the request headers
     * @param remoteAddr Remote address of the client or server.
     * @param listener Listener to register for session and (session) attribute events
     * @param queryString query parameters string
     */
    public DataControllerRequestImpl(Map<String, Object> reqMap, Map<String, Object> headerMap,
                                     String remoteAddr, DataControllerRequestListener listener,
                                     String queryString) {
        this(reqMap, headerMap, remoteAddr, null, null, listener, queryString);
    }

    /**
     * <p>
     *     Creates an instance of this request. If the Map of Apache cookies is not empty, those
     *     cookies are registered; otherwise the servlet cookies are converted and registered.
     * </p>
     * @param reqMap Map that contains the request parameters
     * @param headerMap Map that contains the request headers
     * @param remoteAddr Remote address of the client or server.
     * @param requestCookies servlet cookies of the request
     * @param responseCookies Map of Apache cookies
     * @param listener Listener to register for session and (session) attribute events
     * @param queryString query parameters string
     */
    public DataControllerRequestImpl(Map<String, Object> reqMap, Map<String, Object> headerMap,
                                     String remoteAddr, Cookie[] requestCookies,
                                     Map<String, org.apache.http.cookie.Cookie > responseCookies,
                                     DataControllerRequestListener listener, String queryString) {
        // A null reqMap returns early and leaves paramMap null, so getParameter, getParameterNames
        // and addRequestParam_ then throw NullPointerException.
        updateOriginalRequest(reqMap);
        this.headerMap = headerMap;
        this.remoteAddress = remoteAddr;
        // Apache cookies take precedence; servlet cookies are converted only when that map is null
        // or empty, never merged with it.
        if(null != responseCookies && !responseCookies.isEmpty()) {
            addCookies(responseCookies);
        } else {
            extractCookiesAndConvertToApacheCookies(requestCookies);
        }
        this.listener = listener;
        this.queryString = queryString;
    }

    @Override
    public void updateOriginalRequest(Map<String, Object> reqMap) {
        if(reqMap == null) {
            return;
        }

        // Each call replaces paramMap completely, so parameters from an earlier call are dropped,
        // but files collected earlier stay in the list.
        paramMap = new HashMap<>(reqMap.size());

        for(String key:reqMap.keySet()){
            Object value=reqMap.get(key);
            // Null values are skipped, so such keys are absent and containsKeyInRequest returns
            // false for them.
            if(value !=null) {
                if(value instanceof String[]){
                    // The array is stored as is, not copied, so later changes to the caller's
                    // array show through this request.
                    paramMap.put(key,(String[])value);
                }
                else if (value instanceof String) {
                    addRequestParam_(key, (String) value);
                }
                else if (value instanceof File) {
                    // A File value is kept only in the upload list, never as a parameter, so its
                    // key is not seen by getParameter.
                    files.add((File) value);
                } else if (value instanceof Date) {
                    // Dates become strings through DateUtils, so callers read them back in that
                    // helper's format, not Date.toString().
                    String dateString = DateUtils.getFormattedDateString((Date) value);
                    addRequestParam_(key, dateString);
                } else {
                    addRequestParam_(key, value.toString());
                }
            }
        }
    }

    /**
     * <p>
     *     Fetches the value of the parameter with the given name from the Map of parameters.
     *     Returns null, if not found.
     * </p>
     * @param key Name of the parameter to be fetched.
     * @return value of the parameter, if found; null otherwise.
     */
    @Override
    public String getParameter(String key) {
        String[] params = paramMap.get(key);
        // Only the first value is returned; a present but empty array would throw
        // ArrayIndexOutOfBoundsException.
        return params != null ? params[0] : null;
    }

    /**
     * <p>
     *     Fetches the values all parameters matching the given name.
     * </p>
     * @param name Name of the parameter to be fetched.
     * @return String array of all matching parameter values.
     */
    public String[] getParameterValues(String name) {
        return paramMap.get(name);
    }

    /**
     * <p>
     *     Fetches an Iterator containing the names of all the parameters in the Map of
     *     parameters.
     * </p>
     * @return An Iterator containing the names of all the parameters.
     */
    @Override
    public Iterator<String> getParameterNames() {
        return paramMap.keySet().iterator();
    }

    /**
     * <p>
     *     Fetches the uploaded file details for the file with the given name. Returns null if
     *     the file is not found.
     * </p>
     * @param fileName Name of the file to be fetched.
     * @return file matching the given name, if found. Null otherwise.
     */
    @Override
    public File getUploadedFile(String fileName) {
        
        for(File file : files) {
            // fileName is dereferenced directly, so a null name throws NullPointerException
            // instead of returning null.
            if (fileName.equals(file.getName())) {
                return file;
            }
        }
        
        return null;
    }

    /**
     * <p>
     *     Fetches the names of all uploaded files.
     * </p>
     * @return String array containing the names of all uploaded files.
     */
    public String[] getUploadedFileNames() {
        
        String[] fileNames = new String[files.size()];
        int i = 0;
        for(File file : files) {
            fileNames[i++] = file.getName();
        }
        
        return fileNames;
    }

    /**
     * <p>
     *     Returns an File array of all the files uploaded with the Http request.
     * </p>
     * @return An array of all the files uploaded.
     */
    public File[] getUploadedFiles() {
                
        return files.toArray(new File[files.size()]);
    }

    /**
     * <p>
     *     Fetches the Map containing all parameters and their values.
     * </p>
     * @return the Map containing all parameters and their values.
     */
    public Map<String, String[]> getSource() {
        return paramMap;
    }

    /**
     * <p>
     *     Fetches the session of this request. Creates a new session if the request does not
     *     have a session set.
     * </p>
     * <p>
     *     If a session listener was registered with this request, it is registered with the newly
     *     created session.
     * </p>
     * @param createNewIfNotExist not used
     * @return the session associated with the request.
     */
    @Override
    public Session getSession(boolean createNewIfNotExist) {
        // The flag is ignored; a session is always created on first call, bound to the listener's
        // attribute listener when one is registered.
        if(getExistingSession() == null) {
            setSession(listener != null ? new SessionImpl(listener.getSessionAttributeListener()) : new SessionImpl());
        }
        return getExistingSession();
    }

    /**
     * <p>
     *     Checks whether there is a parameter with the supplied name; returns true, if found.
     * </p>
     * @param key Name of the parameter to be checked.
     * @return true, if the supplied key exists; otherwise returns false.
     */
    @Override
    public boolean containsKeyInRequest(String key) {
        return paramMap.containsKey(key);
    }

    /**
     * <p>
     *     This method is irrelevant in this case since there is no underlying request; always returns
     *     null for all calls.
     * </p>
     * @return null for all calls.
     */
    @Override
    public Object getOriginalRequest() {
        return null;
    }

    /**
     * <p>
     *     Fetches the header value against the the supplied header name.
     * </p>
     * @param headerKey name of the header to be fetched.
     * @return the header value against the given name, if found, null otherwise.
     */
    @Override
    public String getHeader(String headerKey) {
        if (null != headerMap) {
            if (null != headerMap.get(headerKey)) {
                // The exact key is tried first, then the all-lowercase form; a stored key in mixed
                // case differing from the argument is not found.
                return headerMap.get(headerKey).toString();
            } else if (null != headerMap.get(headerKey.toLowerCase())) {
                return headerMap.get(headerKey.toLowerCase()).toString();
            }
        }
        return null;
    }

    /**
     * <p>
     *     Registers a String value against a key in the Map of parameters.
     * </p>
     * @param key name of the param being set
     * @param value value of the param
     */
    @Override
    public void addRequestParam_(String key, String value) {
        // Replaces any earlier values for the key with a single-element array.
        paramMap.put(key, new String[]{ value });
    }

    /**
     * <p>
     *     Returns the remote address of the client or server sending the request.
     * </p>
     * @return the remote address of the client or server sending the request.
     */
    @Override
    public String getRemoteAddr() {
        return remoteAddress;
    }

    @Override
    public DataControllerRequest clone() {
        // Null maps make the new instance skip parsing and cookie conversion; state is copied in
        // below.
        DataControllerRequestImpl newRequest = new DataControllerRequestImpl(null, null, remoteAddress, listener, queryString);

        if (null != paramMap) {
            // A shallow copy: the String arrays are shared, so editing an element changes both
            // requests.
            newRequest.paramMap = new HashMap<>(paramMap);
        }

     
        if (null != headerMap) {
            newRequest.headerMap = new HashMap<>(headerMap);
        }

        newRequest.getAttributesMap().putAll(getAttributesMap());
        newRequest.files.addAll(files);
        newRequest.getCookies().putAll(getCookies());
        // The clone shares the same session object, not a copy.
        newRequest.setSession(getExistingSession());
        newRequest.queryString = queryString;

        return newRequest;
    }

    /**
     * <p>
     *     Fetches the request headers as a map.
     * </p>
     * @return a Map containing request headers and their values.
     */
    @Override
    public Map<String,Object> getHeaderMap() {
        if (null == headerMap) {
            // Created lazily so callers always get a modifiable map to put headers into.
            headerMap = new HashMap<>();
        }

        return headerMap;
    }

    /**
     * <p>
     *     Fetches the query parameters key-value pairs, if present.
     * </p>
     * @return query parameters, if present.
     */
    @Override
    public String getQueryString(){
        return queryString;
    }
}
