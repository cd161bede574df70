package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;
import com.solvavo.middleware.session.impl.SessionImpl;
import com.solvavo.middleware.utilities.Enumerations;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>
 *     An implementation of {@link DataControllerRequest} wrapping a POST Http Servlet request,
 *     having its input raw string data in the form of a JSON object.
 * </p>
 */
public class DataControllerRequestJSONImpl extends AbstractDataControllerRequestImpl {
    private HttpServletRequest request;

    private final Map<String, Object> headerMap;
    private final JsonObject jsonObject;

    private Map<String, File> uploadedFilesMap;

    /**
     * <p>
     *     Creates an instance of this request by consuming the raw string of a JSON object, and,
     *     the supplied Http Servlet request.
     *     <br>
     *     Extracts request parameters, headers, and cookies from the instances
     *     supplied as input args.
     * </p>
     * @param jsonObject a JSON object consisting of the request params.
     * @param request a request pertaining to this JSON object.
     */
    public DataControllerRequestJSONImpl(JsonObject jsonObject, HttpServletRequest request) {
        // Headers are read from the servlet request first and the custom processor's headers are
        // then put over them, so those win on name clashes.
        this(jsonObject, getHeaders(request), request.getCookies());
        headerMap.putAll(consumeHeadersFromCustomProcessor(request));
        // The request field is set only after the delegated constructor runs, so that constructor
        // cannot use it.
        this.request = request;
    }

    /**
     * <p>
     *     Creates an instance by taking in a JSON object, a Map containing its headers and,
     *     cookies(request). The Http request is not set by this constructor, so operations that
     *     need it, such as session retrieval and request-based IP fetch, are not available.
     * </p>
     * @param jsonObject JSON object of this request
     * @param headerMap Map containing the request headers
     * @param inCookieList cookie list of the request
     */
    public DataControllerRequestJSONImpl(JsonObject jsonObject, Map<String, Object> headerMap, Cookie[] inCookieList) {
        this.headerMap = headerMap;
        // A null JSON object is replaced by an empty one so lookups never hit a null object.
        this.jsonObject = jsonObject != null ? jsonObject : new JsonObject();
        //init cookies
        extractCookiesAndConvertToApacheCookies(inCookieList);
    }
    
    /**
     * <p>
     *     Fetches the element against the given field name (or æquivalent), from the JSON object,
     *     and, returns its string value.
     * </p>
     * @param field name of the field in the JSON object, or an equivalent identifier.
     * @return the value against the supplied identifier.
     */
    @Override
    public String getParameter(String field) {
        JsonElement jsonElement = getJsonElementByName(field);
        if(jsonElement != null) {
            // Primitives are unquoted; objects and arrays return their JSON text, e.g. {"a":1}
            // gives the string {"a":1}.
            return jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement.toString();
        }
        return null;
    }

    /**
     * <p>
     *     Not implemented.
     * </p>
     * @param name name of the query param
     * @return null
     */
    public String[] getParameterValues(String name) {
        //Skipping this method as we do not have data in that format
        return null;
    }

    /**
     * <p>
     *     Fetches an Iterator that contains the names of all the request params.
     * </p>
     * @return an iterator containing the request params.
     */
    @Override
    public Iterator<String> getParameterNames() {
        Set<String> paramNames = new HashSet<>();
        JsonObject asJson = getJsonObject();
        if (asJson != null) {
            asJson.entrySet().forEach(e -> paramNames.add(e.getKey()));
        }
        return paramNames.iterator();
    }

    /**
     * <p>
     *     Fetches an array containing the names of all the files uploaded with the request.
     * </p>
     * @return String array containing the file names.
     */
    public String[] getUploadedFileNames() {
        return uploadedFilesMap == null ? null : uploadedFilesMap.keySet().toArray(new String[0]);
    }

    /**
     * <p>
     *     Fetches the details about the file with the given name uploaded with the request.
     * </p>
     * @param fileName name of the uploaded file
     * @return the uploaded file, or null if not found or no files were uploaded
     */
    @Override
    public File getUploadedFile(String fileName) {
        return uploadedFilesMap == null ? null : uploadedFilesMap.get(fileName);
    }

    /**
     * <p>
     *     Returns a File array containing details of all uploaded files.
     * </p>
     * @return A File array containing details of all uploaded files.
     */
    public File[] getUploadedFiles() {
        return uploadedFilesMap == null ? null : uploadedFilesMap.values().toArray(new File[0]);
    }

    /**
     * <p>
     *     Fetches the session with which this request originated.
     * </p>
     * @param createIfNoSession flag to inidicate if session should be created if one does not exist
     * @return the session associated with the request.
     */
    @Override
    public Session getSession(boolean createIfNoSession) {
        // With no request set, as after the three-argument constructor, this throws
        // NullPointerException.
        HttpSession httpSession = request.getSession(createIfNoSession);
        // Every call replaces the stored session, and a missing HttpSession falls back to a new
        // in-memory SessionImpl rather than null.
        setSession(httpSession == null ? new SessionImpl() : new HttpSessionImpl(httpSession));
        return getExistingSession();
    }

    /**
     * <p>
     *     Checks if the request has a param matching the supplied key.
     * </p>
     * @param key name of the parameter to be fetched.
     * @return true, if request conatins param corresponding to the key; false otherwise.
     */
    @Override
    public boolean containsKeyInRequest(String key) {
        // getJsonObject is used, not the field, so subclasses that override it are honoured here.
        return getJsonObject().has(key);
    }

    /**
     * <p>
     *     Fetches null, as this request does not support the query parameter view.
     * </p>
     * @return null
     */
    public Map<String, String[]> getSource() {
        return null;
    }

    /**
     * <p>
     *     Fetches the underlying Http Servlet request.
     * </p>
     * @return Http Servlet request
     */
    @Override
    public Object getOriginalRequest() {
        return request;
    }

    /**
     * <p>
     *     Fetches the value of the header with the supplied key (name), null if not found.
     * </p>
     * @param headerKey name of the header to be fetched.
     * @return the header value matching the supplied key.
     */
    @Override
    public String getHeader(String headerKey) {
        if (null != headerMap) {
            if (null != headerMap.get(headerKey)) {
                return headerMap.get(headerKey).toString();
            } else if (null != headerMap.get(headerKey.toLowerCase())) {
                return headerMap.get(headerKey.toLowerCase()).toString();
            }
        }
        return null;
    }

    /**
     * <p>
     *     Fetches a Map containing all headers and their values.
     * </p>
     * @return a Map containing all headers and their values.
     */
    @Override
    public Map<String,Object> getHeaderMap() {
        return headerMap;
    }

    /**
     * <p>
     *     Adds a string val with the supplied key to the JSON it holds.
     * </p>
     * @param key name of the parameter to be added
     * @param val value of the parameter
     */
    @Override
    public void addRequestParam_(String key, String val) {
        // Writes through getJsonObject, so in a subclass the value may land in a different backing
        // object than the field.
        getJsonObject().addProperty(key,val);
    }

    /**
     * <p>
     *     Fetches the remote address of the client or server where this request
     *     originated.
     * </p>
     * @return remote address of the client or server where this request originated.
     */
    @Override
    public String getRemoteAddr() {
        // Needs the servlet request; throws NullPointerException when it was not supplied.
        return request.getRemoteAddr();
    }

    /**
     * <p>
     *     Returns a string representation of this request.
     * </p>
     * @return a string representation of this request.
     */
    @Override
    public String toString() {
        return String.format("%s [headerMap=%s, jsonObject=%s, session=%s, attributesMap=%s]",
                getClass().getSimpleName(), headerMap, getJsonObject(), getExistingSession(), getAttributesMap());
    }

    /**
     * <p>
     *     Creates a clone of this request.
     * </p>
     * @return clone of this request.
     */
    @Override
    public DataControllerRequest clone() {
        // Serialising and re-parsing makes a deep copy, so edits to the clone's JSON do not reach
        // this request.
        JsonObject newJsonObject = (JsonObject) (new JsonParser().parse(getJsonObject().toString()));
        // The four-argument path re-reads headers and cookies from the servlet request; the puts
        // below then overlay this request's values.
        DataControllerRequestJSONImpl newRequest = new DataControllerRequestJSONImpl(newJsonObject, request);

        newRequest.headerMap.putAll(headerMap);
        newRequest.getAttributesMap().putAll(getAttributesMap());
        newRequest.getCookies().putAll(getCookies());

        return newRequest;
    }

    /**
     * <p>
     *     Fetches the underlying JSON object.
     * </p>
     * @return underlying JSON object.
     */
    public JsonObject getJsonObject() {
        return jsonObject;
    }

    /**
     * <p>
     *     Fetches a {@link JsonElement} for the field matching the supplied name.
     * </p>
     * @param fieldName name of the field coxtaining the value to be fetched
     * @return the value corresponding to the given field name.
     */
    protected JsonElement getJsonElementByName(String fieldName) {
        return getJsonObject().get(fieldName);
    }

    /**
     * <p>
     *     Fetches the Http Servlet request, if registered in the wrapper while creating
     *     this instance.
     * </p>
     * @return the underlying Http Servlet request.
     */
    HttpServletRequest getRequest() {
        return request;
    }

    /**
     * <p>
     *     A Map holding the details of the uploaded files.
     * </p>
     * @return Map containing uploaded files as values.
     */
    Map<String, File> getUploadedFilesMap() {
        return uploadedFilesMap;
    }

    /**
     * <p>
     *     Sets the Map of uploaded files.
     * </p>
     * @param uploadedFiles Map containing the Map of uploaded files
     */
    void setUploadedFilesMap(Map<String, File> uploadedFiles) {
        this.uploadedFilesMap = uploadedFiles;
    }

    /**
     * <p>
     *     Extracts the headers of the supplied request and registers them in the returned Map.
     * </p>
     * @param request Http Servlet request containing the headers to be extracted.
     * @return a Map containing the headers and their values.
     */
    private static Map<String, Object> getHeaders(HttpServletRequest request) {
       return Enumerations.toMap(request.getHeaderNames(), request::getHeader);
    }
}
