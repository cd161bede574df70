/*
 * Adapts a Row from the request builder, plus an optional servlet request and uploaded-file map,
 * to the DataControllerRequest contract. Parameters are read from and written into the JSON object
 * the row holds, headers sit in a map, attributes in a private map, and cookies pass through the
 * inherited cookie conversion. The servlet constructors end in the header-map constructor, then
 * add custom-processor headers and keep the request. getSession without a stored session,
 * getRemoteAddr and one branch of clone depend on that request.
 */
package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowElement;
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

public class DataControllerRequestRowImpl extends AbstractDataControllerRequestImpl {

    /**
     * The field is final, but the row's JSON object is mutable; addRequestParam_ and getJsonObject
     * act on that live object.
     */
    private final Row row;
    private final Map<String, Object> attributesMap = new HashMap<>(0);
    private Map<String, Object> headerMap;
    private Session session;
    private HttpServletRequest request;
    /**
     * Starts empty, so the upload getters return empty arrays and null lookups unless the
     * three-argument servlet constructor supplies a map.
     */
    private Map<String, File> uploadedFilesMap = new HashMap<>(0);

    /**
     * Servlet headers go in first and custom-processor headers are laid over them. Request is set
     * only after the delegated constructor returns.
     */
    public DataControllerRequestRowImpl(Row row, HttpServletRequest request) {
        this(row, getHeaders(request), request.getCookies());
        this.headerMap.putAll(this.consumeHeadersFromCustomProcessor(request));
        this.request = request;
    }

    public DataControllerRequestRowImpl(Row row, HttpServletRequest request, Map<String, File> uploadedFileMap) {
        this(row, request);
        // Only this constructor sets the upload map; without it the upload map stays empty.
        this.uploadedFilesMap = uploadedFileMap;
    }

    public DataControllerRequestRowImpl(Row row, Map<String, Object> headerMap, Cookie[] cookies) {
        this.headerMap = headerMap;
        this.row = row;
        this.extractCookiesAndConvertToApacheCookies(cookies);
    }

    public void updateOriginalRequest(Map<String, Object> headerMap) {

    }

    /**
     * Looks the name up through the row. No element, or an element without JSON, gives null. A
     * primitive gives its string form, so true becomes "true"; anything else gives its JSON text.
     */
    @Override
    public String getParameter(String paramName) {
        RowElement<?> rowElement = row.getValue(paramName);
        if (rowElement != null) {
            JsonElement jsonElement = rowElement.getJsonElement();
            if (jsonElement != null) { return jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement
                    .toString(); }
        }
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
     * Reads the keys of the row's object into a new set, so order is lost and the row cannot be
     * changed through the iterator. getAsJsonObject throws if the row does not hold an object.
     */
    @Override
    public Iterator<String> getParameterNames() {
        Set<String> paramNames = new HashSet<>();
        JsonObject asJsonObject = row.getJsonElement().getAsJsonObject();
        if (asJsonObject != null) {
            Set<Map.Entry<String, JsonElement>> entries = asJsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                paramNames.add(entry.getKey());
            }
        }
        return paramNames.iterator();
    }

    /**
     * Both arrays are fresh copies of the map's keys or values; with no uploads they are empty,
     * not null.
     */
    public String[] getUploadedFileNames() {
        return uploadedFilesMap.keySet().toArray(new String[0]);
    }

    @Override
    public File getUploadedFile(String name) {
        return uploadedFilesMap.get(name);
    }

    public File[] getUploadedFiles() {
        return uploadedFilesMap.values().toArray(new File[0]);
    }

    @Override
    public Session getSession() {
        return this.getSession(true);
    }

    @Override
    public Session getSession(boolean create) {
        if (this.session != null) {
            return this.session;
        }
        // Without a stored session, throws when built with the header-map constructor, since request is then null.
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

    /**
     * Checks only top-level keys and, like getParameterNames, throws if the row does not hold an
     * object.
     */
    @Override
    public boolean containsKeyInRequest(String name) {
        return row.getJsonElement().getAsJsonObject().has(name);
    }

    public Map<String, String[]> getSource() {
        return null;
    }

    @Override
    public Object getOriginalRequest() {
        return request;
    }

    /**
     * Tries the exact key first, then its lower-case form, so Accept finds a value stored as
     * accept.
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
        // Mutates the row's own JSON object; a clone has its own copy.
        row.getJsonElement().getAsJsonObject().addProperty(paramName, value);
    }

    /**
     * Needs the servlet request; with the header-map constructor, request is null and this call
     * throws.
     */
    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    @Override
    public DataControllerRequest clone() {
        super.clone();

        // This is cast to JsonObject below, so cloning a row that holds any other JSON kind throws
        // ClassCastException.
        JsonElement jsonElement = row.getJsonElement();

        // The new Row wraps a deep copy of the JsonObject, so parameter changes through one request
        // are not seen by the other; the upload map is shared.
        Row clonedRow = new Row(((JsonObject) jsonElement).deepCopy());
        // The Row constructor takes only the JSON, so the source row's metadata is handed over
        // here.
        clonedRow.setMetadata(row.getMetadata());
        DataControllerRequestRowImpl newRequest = this.request == null
                ? new DataControllerRequestRowImpl(clonedRow, new HashMap<>(), new Cookie[0])
                : new DataControllerRequestRowImpl(clonedRow, this.request);
        newRequest.uploadedFilesMap = uploadedFilesMap;
        // Headers copied from this request overwrite same-named ones re-read from the servlet
        // request. Attribute and cookie values are copied by reference into the new maps.
        newRequest.headerMap.putAll(this.headerMap);
        newRequest.attributesMap.putAll(this.attributesMap);
        newRequest.cookies.putAll(this.cookies);
        return newRequest;
    }

    @Override
    public String toString() {
        return "DataControllerRequestJSONImpl [headerMap=" + headerMap + ", jsonObject=" + row.toString()
                + ", session=" + session + ", attributesMap=" + attributesMap + "]";
    }

    /**
     * Returns the row's live object, so changes made through it show up in later getParameter
     * calls.
     */
    public JsonObject getJsonObject() {
        return row.getJsonElement().getAsJsonObject();
    }

    public Row getRow() {
        return row;
    }

    private static Map<String, Object> getHeaders(HttpServletRequest request) {
        return Enumerations.toMap(request.getHeaderNames(), request::getHeader);
    }

}
