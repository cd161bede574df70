/*
 * Adapts a Gson JsonObject body, plus an optional servlet request, to the DataControllerRequest
 * contract. Parameters are read from and written into the JSON object, headers sit in a map,
 * attributes sit in a private map, and cookies go through the inherited cookie conversion. Both
 * constructors end in the header-map constructor. The servlet path then adds custom-processor
 * headers and keeps the request, which getSession, getRemoteAddr and clone all branch on.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DataControllerRequestJSONImpl extends AbstractDataControllerRequestImpl {

    private final Map<String, Object> attributesMap = new HashMap<>(0);
    /**
     * Null only when the header-map constructor is given null; getHeaderMap then creates an empty
     * map, while getHeader just returns null.
     */
    private Map<String, Object> headerMap;
    private JsonObject jsonObject;
    private Session session;
    private HttpServletRequest request;

    /**
     * Servlet headers and cookies go in first, then custom-processor headers are laid over them,
     * so those win on a name clash. Request is set last, so it is still null while the delegated
     * constructor runs.
     */
    public DataControllerRequestJSONImpl(JsonObject jsonObject, HttpServletRequest request) {
        this(jsonObject, getHeaders(request), request.getCookies());
        this.headerMap.putAll(this.consumeHeadersFromCustomProcessor(request));
        this.request = request;
    }

    public DataControllerRequestJSONImpl(JsonObject jsonObject, Map<String, Object> headerMap, Cookie[] cookies) {
        this.headerMap = headerMap;
        // A null body becomes an empty object, so lookups on a body-less request give null or
        // false.
        this.jsonObject = jsonObject != null ? jsonObject : new JsonObject();
        this.extractCookiesAndConvertToApacheCookies(cookies);
    }

    public void updateOriginalRequest(Map<String, Object> headerMap) {

    }

    /**
     * A missing key or JSON null gives null. A primitive gives its string form, so 5 becomes "5",
     * and an object or array gives its JSON text, such as {"a":1}.
     */
    @Override
    public String getParameter(String paramName) {
        JsonElement jsonElement = jsonObject.get(paramName);
        if (jsonElement != null && !jsonElement.isJsonNull()) { return jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement.toString(); }
        return null;
    }

    public String[] getParameterValues(String paramName) {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributesMap.get(name);
    }

    @Override
    public void setAttribute(String name, Object val) {
        attributesMap.put(name, val);
    }

    @Override
    public Iterator<String> getAttributeNames() {
        return attributesMap.keySet().iterator();
    }

    /**
     * Copies the top-level keys into a new set, so the JSON order is lost and removing through the
     * iterator leaves the body untouched.
     */
    @Override
    public Iterator<String> getParameterNames() {
        Set<String> paramNames = new HashSet<>();
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            paramNames.add(entry.getKey());
        }
        return paramNames.iterator();
    }

    public String[] getUploadedFileNames() {
        return null;
    }

    @Override
    public File getUploadedFile(String name) {
        return null;
    }

    public File[] getUploadedFiles() {
        return null;
    }

    @Override
    public Session getSession() {
        return this.getSession(true);
    }

    @Override
    public Session getSession(boolean create) {
        // A session stored with setSession is returned first. Without a servlet request (the
        // header-map constructor) a SessionImpl is made once and kept.
        if (this.session != null) {
            return this.session;
        }
        if (this.request == null) {
            this.session = new SessionImpl();
            return this.session;
        }
        // Nothing is stored on this path, so each call wraps the servlet session in a new object,
        // or returns a new empty SessionImpl when create is false and none exists.
        HttpSession session = this.request.getSession(create);
        return session == null ? new SessionImpl() : new HttpSessionImpl(session);
    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public boolean containsKeyInRequestContext(String name) {
        return attributesMap.containsKey(name);
    }

    @Override
    public boolean containsKeyInRequest(String name) {
        return jsonObject.has(name);
    }

    public Map<String, String[]> getSource() {
        return null;
    }

    @Override
    public Object getOriginalRequest() {
        return request;
    }

    /**
     * Tries the exact key, then its lower-case form, so Content-Type finds a value stored under
     * content-type. Values come back through toString.
     */
    @Override
    public String getHeader(String headerKey) {
        if (headerMap != null) {
            if (headerMap.get(headerKey) != null) {
                return headerMap.get(headerKey).toString();
            } else if (headerMap.get(headerKey.toLowerCase()) != null) {
                return headerMap.get(headerKey.toLowerCase()).toString();
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> getHeaderMap() {
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }
        return headerMap;
    }

    @Override
    public void addRequestParam_(String paramName, String value) {
        jsonObject.addProperty(paramName, value);
    }

    @Override
    public String getRemoteAddr() {
        return request != null ? request.getRemoteAddr() : null;
    }

    @Override
    public DataControllerRequest clone() {
        super.clone();
        // Serialising and reparsing gives an independent deep copy of the body, so parameter
        // changes on the clone do not reach this request.
        JsonObject newJsonObject = (JsonObject) new JsonParser().parse(jsonObject.toString());
        // Built through the servlet constructor when a servlet request is present, so headers are
        // read from it again; in either case they are then overlaid with this instance's map.
        DataControllerRequestJSONImpl newRequest = this.request != null
                ? new DataControllerRequestJSONImpl(newJsonObject, this.request)
                : new DataControllerRequestJSONImpl(newJsonObject, new HashMap<>(), new Cookie[0]);
        // The null check covers a map the header-map constructor was given as null. The putAll
        // overwrites same-named headers that were re-read from the servlet request.
        if (this.headerMap != null) {
            newRequest.headerMap.putAll(this.headerMap);
        }
        newRequest.attributesMap.putAll(this.attributesMap);
        newRequest.cookies.putAll(this.cookies);
        return newRequest;
    }

    @Override
    public String toString() {
        return "DataControllerRequestJSONImpl [headerMap=" + headerMap + ", jsonObject=" + jsonObject.toString()
                + ", session=" + session + ", attributesMap=" + attributesMap + "]";
    }

    public JsonObject getJsonObject() {
        return this.jsonObject;
    }

    public void setJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Pairs every header name with its value through the Enumerations helper; the servlet
     * constructor later calls putAll on the result.
     */
    private static Map<String, Object> getHeaders(HttpServletRequest request) {
        return Enumerations.toMap(request.getHeaderNames(), request::getHeader);
    }

}
