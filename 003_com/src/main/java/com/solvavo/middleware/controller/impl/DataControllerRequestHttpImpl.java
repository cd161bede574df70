package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;
import com.solvavo.middleware.utilities.Enumerations;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *     A DataControllerRequest implementation wrapping a Http Servlet Request.
 * </p>
 *
 */
public class DataControllerRequestHttpImpl extends AbstractDataControllerRequestImpl {
    private final HttpServletRequest request;

    /**
     * Header names are compared case-insensitively here, so "Content-Type" and "content-type" end
     * up as one entry and the later put wins.
     */
    private final Map<String, String> headersMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Values in this map shadow servlet parameters of the same name, in getParameter and
     * getParameterValues alike.
     */
    private final Map<String, String> additionalParams = new HashMap<>();

    /**
     * <p>
     *     Creates an instance of this request by registering the Http Servlet Request supplied,
     *     and the Map of additional request parameters.
     * </p>
     * @param request Http Servlet request
     * @param additionalParams Map containing additional request parameters.
     */
    public DataControllerRequestHttpImpl(HttpServletRequest request, Map<String, String> additionalParams) {
        this.request = request;

        // A null map is accepted and leaves the additional params empty.
        if (null != additionalParams) {
            this.additionalParams.putAll(additionalParams);
        }

        // The "httpheaders" entry is parsed first, so headers from the custom processor put next
        // replace parsed entries with the same name.
        extractHeaders(this.additionalParams.get("httpheaders"));
        headersMap.putAll(consumeHeadersFromCustomProcessor(request));
        extractCookiesAndConvertToApacheCookies(request.getCookies());
    }

    /**
     * <p>
     *     Creates an instance of this request by registering the Http Servlet Request supplied,
     *     the Map of additional request parameters and the supplied session.
     * </p>
     * @param request HTTP Servlet request
     * @param params Map containing additional request parameters.
     * @param session Session to be set for this request.
     */
    public DataControllerRequestHttpImpl(HttpServletRequest request, Map<String, String> params, Session session) {
        this(request, params);
        setParentSession(session);
    }

    /**
     * <p>
     *     Fetches the parameter with the given name from the Map containing the additional params.
     *     If not found, fetches the query parameter with the given name from the
     *     underlying HTTP Servlet Request.
     * </p>
     * @param key Name of the query parameter to be fetched.
     * @return value against the given parameter name
     */
    @Override
    public String getParameter(String key) {
        String param = additionalParams.get(key);
        // An additional param that is present always wins, so a servlet parameter can only be
        // reached when no additional param has that name.
        return param == null ? request.getParameter(key) : param;
    }

    /**
     * <p>
     *     Fetches the values of all query parameters matching the given name.
     * </p>
     * @param name Name of the query parameter to be fetched.
     * @return String array of all matching query parameter values.
     */
    public String[] getParameterValues(String name) {
        String param = additionalParams.get(name);
        // An additional param yields a one-element array and hides every servlet value for that
        // name.
        return param == null ? request.getParameterValues(name) : new String[] { param };
    }

    /**
     * <p>
     *     Fetches an Iterator that contains the names of all the request query parameters.
     * </p>
     * @return an iterator containing the query parameter names.
     */
    @Override
    public Iterator<String> getParameterNames() {
        Set<String> paramNames = new HashSet<>();

        Map<String, ?> map = request.getParameterMap();
        if(map != null) {
            paramNames.addAll(map.keySet());
        }

        // The set merges both sources, so a name present in both appears once.
        paramNames.addAll(additionalParams.keySet());

        return paramNames.iterator();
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
        if (fileName == null) return null;

        if (request instanceof KHttpServletRequestWrapper) {
            KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request;

            // Only the wrapper type carries uploads; for a plain servlet request this method
            // returns null without searching.
            List<File> files = krequest.getUploadedFiles();
            for (File file : files) {
                if (fileName.equals(file.getName())) {
                    return file;
                }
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
        if (request instanceof KHttpServletRequestWrapper) {
            KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request;

            List<File> files = krequest.getUploadedFiles();
            String[] fileNames = new String[files.size()];
            int i = 0;
            for (File file : files) {
                fileNames[i++] = file.getName();
            }

            return fileNames;
        }

        // Null, not an empty array, means the request is not the wrapper type; callers must tell
        // this apart from zero uploads.
        return null;
    }

    /**
     * <p>
     *     Returns an File array of all the files uploaded with the Http request.
     * </p>
     * @return An array of all the files uploaded.
     */
    public File[] getUploadedFiles() {
        if (request instanceof KHttpServletRequestWrapper) {
            KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request;
            List<File> files = krequest.getUploadedFiles();
            return files.toArray(new File[files.size()]);
        }

        return null;
    }

    /**
     * <p>
     *     Fetches a map containing all query parameters and their values.
     * </p>
     * @return a map containing all query parameters and their values.
     */
    public Map<String, String[]> getSource(){
        return request.getParameterMap();
    }


    /**
     * <p>
     *     Fetches the underlying session. Creates a new session if one does not exist and the flag
     *     supplied honors it.
     * </p>
     * @param newSession if true, creates a new session if one does not
     *                   exist.
     * @return the session associated with the request.
     */
    @Override
    public Session getSession(boolean newSession) {
        HttpSession session = request.getSession(newSession);
        // Each call wraps the servlet session in a new HttpSessionImpl, so two calls return
        // distinct wrappers over the same HttpSession.
        return session != null ? new HttpSessionImpl(session) : null;
    }

    /**
     * <p>
     *     This method is not supported for Http Servlet requests. Hence calling it will raise an exception.
     * </p>
     * @param session the session to be set
     * @throws RuntimeException for all calls, since this operation is not supported for Http Servlet Requests.
     */
    @Override
    public void setSession(Session session) {
        throw new RuntimeException("Not Required for HTTP Request");
    }

    /**
     * <p>
     *     Checks if query parameter with the supplied key exists.
     * </p>
     * @param key name of the query parameter
     * @return true if the supplied key exists as a query param, false otherwise.
     */
    @Override
    public boolean containsKeyInRequest(String key) {
        return getParameter(key) != null;
    }

    /**
     * <p>
     *     Fetches the underlying Http Servlet Request, i.e. the one registered with this instance.
     * </p>
     * @return underlying request, same as the Http Servlet request registered during the creation of this instance.
     */
    @Override
    public Object getOriginalRequest() {
        return request;
    }

    /**
     * <p>
     *     Fetches the value of an HTTP Header using the header name.
     * </p>
     * @param headerKey name of the header
     * @return header value against the name supplied.
     */
    @Override
    public String getHeader(String headerKey) {
        // Parsed and processor headers take precedence; the servlet header is consulted only for
        // names missing from headersMap.
        return headersMap.containsKey(headerKey) ? headersMap.get(headerKey) : request.getHeader(headerKey);
    }

    /**
     * <p>
     *     Registers the supplied key-value pair of a parameter in the map of additional params.
     * </p>
     * @param key name of the additional param
     * @param value value of the additional param
     */
    @Override
    public void addRequestParam_(String key, String value) {
        additionalParams.put(key, value);
    }

    /**
     * <p>
     *     Fetches the remote address of the client.
     * </p>
     * @return remote address of the client.
     */
    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    /**
     * <p>
     *     Creates a copy of this request.
     * </p>
     * @return copy of this {@link DataControllerRequest}.
     */
    @Override
    public DataControllerRequest clone() {
        // Null params make the constructor skip re-parsing "httpheaders"; the original's
        // additional params are copied afterwards.
        DataControllerRequestHttpImpl newRequest = new DataControllerRequestHttpImpl(request,
                null, getExistingSession());

        // The map is copied into a separate HashMap, so later additions on either request stay out
        // of the other; the values themselves are shared.
        newRequest.additionalParams.putAll(additionalParams);
        newRequest.headersMap.putAll(headersMap);
        newRequest.getAttributesMap().putAll(getAttributesMap());
        newRequest.getCookies().putAll(getCookies());

        return newRequest;
    }

    @Override
    public Map<String, Object> getHeaderMap() {
        return Enumerations.toMap(request.getHeaderNames(), request::getHeader);
    }

    /**
     * <p>
     *     Extracts the headers from the supplied map string and, registers them in the Map of headers.
     *     The header string is expected to be of the format, {key1=value1, key2=value2, ..., keyn=valuen}.
     * </p>
     * @param headersString String containing the headers to be extracted.
     * @return Map of headers with their values.
     */
    private Map<String, String> extractHeaders(String headersString) {
        if(StringUtils.isNotBlank(headersString)) {
            // Drops the first and last character, which are expected to be braces; e.g. "{a=1,
            // b=2}" gives "a=1, b=2" and then headers a to 1 and b to 2.
            headersString = headersString.substring(1, headersString.length() - 1);
            // Values holding a comma are split into separate pairs, so such a value cannot pass
            // through this format intact.
            String[] pairs = headersString.split(",");
            for (int i = 0; i < pairs.length; i++) {
                String pair = pairs[i];
                pair= pair.trim();
                if(StringUtils.isNotBlank(pair)) {
                    // split only at the first '=' so values containing '=' stay whole
                    String[] keyValue = pair.split("=", 2);
                    // A pair without '=' yields a one-element array and is skipped.
                    if (keyValue.length > 1) {
                        headersMap.put(keyValue[0].trim(), keyValue[1].trim());
                    }
                }
            }
        }
        return headersMap;
    }

}
