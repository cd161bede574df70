/*
 * Wraps an incoming servlet request so that its parameters, headers and cookies come from copies
 * built once in the constructor rather than from the container. The constructor resolves the
 * target service from the request URI. For a pass-through service the raw body is only wrapped as
 * a stream for getStreamData. Otherwise the url-encoded or multipart body and the query string are
 * fed through addParameter into requestMap. Parsed bodies are cached on the request as attributes,
 * so a second wrapper over the same request reparses the cached text instead of the
 * already-consumed stream.
 */
package com.solvavo.middleware.common;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.log4j.Logger;

@SuppressWarnings({"unchecked","rawtypes"})
public class KHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(KHttpServletRequestWrapper.class);
    // Captured once when the class loads, so the branches that test it do not follow later changes
    // to the logger level.
    private static final boolean isDebug = LOGGER.isDebugEnabled();    
    private HttpServletResponse response = null;
    // Maps a parameter name to its values in arrival order; it is the only source for the
    // getParameter methods.
    private HashMap<String, String[]> requestMap = new HashMap<String, String[]>();
    // Header overrides that shadow the container's headers. The case-insensitive order makes
    // "Accept" and "accept" one entry, and a later put replaces the earlier value.
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private List<File> files = new ArrayList<File>();
    // Copied from the container only in processRequest, so on the pass-through path getCookies
    // returns null.
    private Cookie[] cookies = null;
    private InputStream streamData = null;

    // Wraps the container stream in an InputStreamEntity sized by the declared content length and
    // hands back its content. It returns null when the container stream cannot be obtained.
    public InputStream getInputStream(final HttpServletRequest request) {

        InputStream inputStream = null;

        try {
            HttpEntity entity = new InputStreamEntity(request.getInputStream(), request.getContentLength());
            inputStream = entity.getContent();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return inputStream;
    }

    // Parsing must come first, because an "httpheaders" parameter met while parsing adds header
    // overrides, and the headers logged next include them.
    public void processRequest(final HttpServletRequest request) {

        parseInputStream(request);
        DevicePayloadLogger.log("Device Payload Request Headers : %s", getHeadersString());
        cookies = request.getCookies();
    }

    // Pass-through is checked only when the URI yields both a non-blank app id and a service id;
    // every other request is parsed as a normal one.
    public KHttpServletRequestWrapper(final HttpServletRequest request) {
        super(request);

        Result errorResult = new Result();

        boolean isInputPassThru = false;
        final String requestURI = request.getRequestURI();
        final String contextPath = request.getContextPath();
        if (requestURI != null && contextPath != null) {
            RequestData requestData = new RequestData();
            requestData = ObjectServiceUtil.getRequestDatabyParsingRequestUri(request, requestURI, contextPath,
                requestData);
            final AppVersion appVersion = requestData.getAppVersion();
            final String serviceId = requestData.getServiceId();
            if (StringUtils.isNotBlank(appVersion.getAppId()) && StringUtils.isNotBlank(serviceId)) {
                final Service service = MiddlewareUtils.isServiceExists(appVersion, serviceId, errorResult);
                isInputPassThru = MiddlewareUtils.isRequestPassThrough(service);
            }
        }
        // A pass-through body is left unparsed, so requestMap stays empty and no cookies are
        // copied for this request.
        if (isInputPassThru) {
            this.streamData = getInputStream(request);
        } else {
            processRequest(request);
        }
    }

    @Override
    public String getParameter(final String name) {
        String[] values = (String[]) requestMap.get(name);
        if (values != null) {
            if (values.length > 0) {
                return values[0];
            }
        }
        return null;
    }

    @Override
    public Enumeration<?> getParameterNames() {
        return new Vector(requestMap.keySet()).elements();
    }

    @Override
    public String[] getParameterValues(final String name) {
        return (String[]) requestMap.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return requestMap;
    }

    // Leaves requestMap and files null, so any later call to getParameter, setParameter or
    // addParameter would throw; this has to be the last use of the wrapper.
    public void cleanup() {
        if (requestMap != null) {
            requestMap.clear();
            requestMap = null;
        }
        if (files != null) {
            files.clear();
            files = null;
        }
    }

    // Replaces every earlier value for the key with a single value, unlike addParameter, which
    // appends.
    public void setParameter(final String key, final String value) {
        requestMap.put(key, new String[]{value});
    }

    public void addParameter(final String key, final String value) {
    	// Keys and values come decoded: the readers of url-encoded data decode them, multipart form fields need none.
    	String keyDecoded = key;
    	String valueDecoded = value;
    	if (MiddlewareValidationListener.getKeyList().contains(keyDecoded)) {
        	LOGGER.debug("Param Name:" + keyDecoded + " Param value:" + MiddlewareUtils.maskString(valueDecoded));
        } else {
        	LOGGER.debug("Param Name:" + keyDecoded + " Param value:" + valueDecoded);
        }
    	// The name is matched case-insensitively, and its value is read as a header list that
    	// shadows the container's headers. The pair is still stored as an ordinary parameter
    	// below.
    	if (keyDecoded.equalsIgnoreCase("httpheaders")) {
	    	Map<String, String> headers = extractHeaders(valueDecoded);
	    	for(Map.Entry<String, String> entry : headers.entrySet()) {
				this.setHeader(entry.getKey(), entry.getValue());
			}
    	}
        String[] values = null;
        // A repeated name grows its array by one. Adding "a"="1" and then "a"="2" leaves
        // ["1","2"], and getParameter("a") returns "1".
        if (requestMap.get(keyDecoded) != null) {
            final String[] currentValues = getParameterValues(keyDecoded);
            values = new String[currentValues.length + 1];
            System.arraycopy(currentValues, 0, values, 0, currentValues.length);
            values[values.length - 1] = valueDecoded;
            requestMap.put(keyDecoded, values);
        } else {
            requestMap.put(keyDecoded, new String[]{valueDecoded});
        }
    }

    // Expects a bracketed list such as "{X-Id=5, Accept=json}". It yields X-Id→5 and Accept→json.
    private Map<String, String> extractHeaders(String value) {
    	Map<String, String> map = new HashMap<String, String>(0);
        // Drops the first and last characters whatever they are. A value shorter than two
        // characters yields an empty map.
        value = value.length() < 2 ? "" : value.substring(1, value.length()-1);
        String[] pairs = value.split(",");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            pair = pair.trim();
            if (pair == null || pair.length() == 0) {
                continue;
            }
            // Only the text between the first and second "=" is kept as the value. A pair with no
            // "=" is skipped.
            final String[] keyValue = pair.split("=");
            if (keyValue.length < 2) {
                continue;
            }
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

    public List<File> getUploadedFiles() {
        return files;
    }

    // The request parameter wins. The cookie named "cacheid" is consulted only when the parameter
    // is null or empty.
    String getCacheIdFromClient() {
        String cacheId = getParameter("cacheid");
        if (isDebug) {
        	if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
        		LOGGER.debug("CacheId returned from request parameter: " + MiddlewareUtils.maskString(cacheId));
        	}else {
        		LOGGER.debug("CacheId returned from request parameter: " + cacheId);
        	}
        	
        }
        if ((cacheId == null) || (cacheId.length() == 0)) {
            Cookie[] cookies = getCookies();
            for (int i = 0; (cookies != null) && (i < cookies.length); ++i) {
                Cookie cookie = cookies[i];
                if ("cacheid".equals(cookie.getName())) {
                    // A cookie hit returns here, before the second debug line. When neither source
                    // has a value, the null or empty parameter is returned.
                    return cookie.getValue();
                }
            }
        }
        if (isDebug) {
        	if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
        		LOGGER.debug("CacheId returned from client: " + MiddlewareUtils.maskString(cacheId));
        	} else {
        		LOGGER.debug("CacheId returned from client: " + cacheId);
        	}
        }
        return cacheId;
    }

    private void parseInputStream(final HttpServletRequest request) {
        // for multipart mime type handling
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            processMultipartData(request);
            getQueryStringFromRequest(request);
        } else {
            processStreamData(request);
        }
    }

    private void processStreamData(final HttpServletRequest request) {
        ServletInputStream sis = null;
        try {
            // The attribute is removed before any use, so it only survives if it is set again
            // below.
            Object payloadOb = request.getAttribute("REQUEST_PAYLOAD");
            request.removeAttribute("REQUEST_PAYLOAD");
            if (payloadOb == null) {
                sis = request.getInputStream();
                String encoding = EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding());
                InputStreamReader reader = new InputStreamReader(sis, encoding);
                // Reads the body character by character in the request encoding, or in the default
                // from EncodeUtils when the request names none.
                int ch = reader.read();
                StringBuilder sb = new StringBuilder();
                if (ch != -1) {
                    do {
                        sb.append((char) ch);
                    } while ((ch = reader.read()) != -1);
                    payloadOb = sb;
                }
                // Stored even when the body is empty. A second parse of the same request then sees
                // "" as a non-null payload and adds no body parameters.
                request.setAttribute("REQUEST_PAYLOAD", sb.toString());
            }
            // A body read here is parsed as url-encoded pairs and merged with the query string.
            // With an empty body the container's own parameter map is copied instead.
            if (payloadOb != null) {
                processForwardedRequestParams(payloadOb);
                getQueryStringFromRequest(request);
            } else {
                LOGGER.debug("reading the request.getParameterMap");
                getParameterMapFromRequest(request);
            }
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            Closer.closeQuietly(sis);
        }
    }

    // For each masked key, the text from "key=" up to the next "&" is replaced. With "password"
    // listed, "u=a&password=x&b=1" becomes "u=a&password=****&b=1".
    private String maskStream(String postStream) {
        Pattern passwordPattern=null;
        Matcher matcher=null;
        for (String key : MiddlewareValidationListener.getKeyList()) {
            passwordPattern = Pattern.compile(key + "=[^&]+");
            matcher = passwordPattern.matcher(postStream);
            postStream = matcher.replaceAll(key + "=****");
        }
        return postStream;
    }

    /*
     * To process MultiPartData Binary data
     */
    public void processMultipartData(final HttpServletRequest request) {

        try {
            Object payloadOb = request.getAttribute("REQUEST_PAYLOAD");
            Object uploadFiles = request.getAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
            request.removeAttribute("REQUEST_PAYLOAD");
            request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
            // Parsing with commons-fileupload happens only when neither cached attribute is
            // present. If either exists, the cached payload and file list are reused below.
            if (payloadOb == null && uploadFiles == null) {
                DiskFileItemFactory factory = MiddlewareValidationListener.getFileItemFactory();
                ServletFileUpload upload = new ServletFileUpload(factory);
                FileItem item;
                List<?> items = upload.parseRequest(request);
                for (int i = 0; items != null && i < items.size(); i++) {
                    item = (FileItem) items.get(i);
                    // Check if not form field, so as to only handle the file
                    // inputs
                    if (!item.isFormField()) {
                        LOGGER.debug("Received file: " + item.getName());
                        final String fileName = item.getName();
                        LOGGER.debug("Received file: " + fileName);
                        DevicePayloadLogger.log("Device Payload handling a file with file name : %s ", fileName);
                        // Keeps only the base name from the client path, so "C:\tmp\a.txt" is
                        // written as "a.txt".
                        final String name = FilenameUtils.getName(fileName);
                        final String extension = FilenameUtils.getExtension(fileName);
                        // The excluded list and its separator come from configuration, and the
                        // defaults are shown in the call.
                        final String exlcudedFileExtenstion = ConfigUtility.getProperty("excluded.file.extenesions", "bat,sh,ini,jar,dll,exe,msi");
                        final String excludeSeparator = ConfigUtility.getProperty("excluded.file.extenesion.separator", ",");
                        // Files without an extension are never written. Files whose extension is
                        // in the list are skipped without a log line.
                        if (StringUtils.isNotBlank(extension)) {
                            final String[] excludedFiles = StringUtils.split(exlcudedFileExtenstion, excludeSeparator);
                            if (excludedFiles == null || excludedFiles.length == 0
                                || !isExcludedExtension(excludedFiles, extension)) {
                                // Write the file
                                final File uploadDir = new File(MiddlewareValidationListener.getFileUploadDir(),
                                    UUID.randomUUID().toString());
                                uploadDir.mkdirs();
                                final File file = new File(uploadDir, name);
                                item.write(file);
                                files.add(file);
                            }
                        } else {
                            LOGGER.debug("File not allowed: " + fileName);
                        }
                    }
                    // Check if form field, so as to only handle the non-file
                    // inputs
                    else if (item.isFormField()) {
                        addParameter (item.getFieldName(), item.getString());
                    }
                }
                // Caches the written files so that a later wrapper over this request takes them
                // instead of reparsing.
                request.setAttribute("REQUEST_PAYLOAD_UPLOAD_FILES", files);
                // Rebuilds the form fields as "k=v&k2=v2" using only each name's first value, so a
                // reparse from the cached payload goes through processForwardedRequestParams.
                if (requestMap != null && requestMap.size() > 0) {
                    StringBuilder reqParamBuilder = new StringBuilder();
                    for(Map.Entry<String,String[]> anEntry : requestMap.entrySet()){
                        reqParamBuilder.append(anEntry.getKey()).append("=");

                        String[] val = anEntry.getValue();
                        if(val != null && val.length > 0){
                            reqParamBuilder.append(anEntry.getValue()[0]);
                        }
                        reqParamBuilder.append("&");
                    }

                    if(reqParamBuilder.length() > 0) {
                    	reqParamBuilder.deleteCharAt(reqParamBuilder.length() - 1);
	                    request.setAttribute("REQUEST_PAYLOAD", reqParamBuilder.toString());
                    }
                }
            } else {
                // Both cached items are taken independently, so a payload without files, or files
                // without a payload, still works.
                if (payloadOb != null) {
                    processForwardedRequestParams(payloadOb);
                }
                if (uploadFiles != null) {
                    files = (List) uploadFiles;
                }
            }
        } catch (FileUploadException ex) {
            MiddlewareUtils.maskTrace("Error during the file upload.", ex);
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace("Error while storing the uploaded files in given location.", ex);
        }
    }

    private static boolean isExcludedExtension(final String[] excludedFiles, final String extension) {
        // Matches after trimming both sides and ignoring case, so "EXE" from "setup.EXE" matches "
        // exe".
        for (String excludedFile : excludedFiles) {
            if (excludedFile != null && excludedFile.trim().equalsIgnoreCase(extension.trim())) {
                return true;
            }
        }
        return false;
    }

    public void getQueryStringFromRequest(final HttpServletRequest request) {
        LOGGER.debug("Reading the Query String parameters from the URL");
        String queryString = request.getQueryString();
        final String[] parameters = queryString == null ? null : queryString.split("&");
        if (parameters == null || parameters.length == 0) {
            return;
        }
        StringBuilder b = new StringBuilder();
        for (String parameter : parameters) {
            // Splits at the first "=" only. "a=1&flag&b=2=3" yields a→"1" and b→"2=3", and "flag"
            // is dropped.
            final String[] keyValue = parameter.split("=", 2);
            if (keyValue.length != 2) {
                //there is some problem with key value pair.Ignore them.
            } else {
                addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
                String keyVal = keyValue[1];
                // The log line shows the raw undecoded pair, masked when the raw key is in the
                // masked-key list.
                if (MiddlewareValidationListener.getKeyList().contains(keyValue[0])) {
                        keyVal = MiddlewareUtils.maskString(keyVal);
                }
                b.append(keyValue[0]).append(": ").append(keyVal).append('\n');
            }
        }
        DevicePayloadLogger.log("Device Payload Query Parameters : %s", b.toString());
    }

    public void getParameterMapFromRequest(final HttpServletRequest request) {
        LOGGER.debug("Reading the request parameters");
        Map map = request.getParameterMap();
        if (map == null) {
            return;
        }
        StringBuilder b = new StringBuilder();
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            final String key = (String) it.next();
            // The container's values are copied as whole arrays, so duplicates keep the
            // container's order.
            final String[] parameterValues = request.getParameterValues(key);
            requestMap.put(key, parameterValues);
            String value = "";
            // The value text is built only when debug or payload logging is on. Otherwise each log
            // line pairs the key with an empty string.
            if (isDebug || DevicePayloadLogger.isEnabled()) {
                if (MiddlewareValidationListener.getKeyList().contains(key)) {
                    value = MiddlewareUtils.maskString(parameterValues);
                    LOGGER.debug("Param Name:" + key + " Param value:" + value);
                } else {
                    value = StringUtils.join(parameterValues, " ");
                    LOGGER.debug("Param Name:" + key + " Param value:" + value);
                }
            }
            b.append(key).append(": ").append(value).append('\n');

        }
        DevicePayloadLogger.log("Device Payload Post Parameters : %s", b.toString());
    }

    public void setResponse(final HttpServletResponse responseWrapper) {
        response = responseWrapper;
    }

    public HttpServletResponse getResponse() {
        return (response);
    }

    public void setHeader(final String name, final String value) {
        // Only the name is trimmed, and the value is stored as given.
        headers.put(name.trim(), value);
    }

    @Override
    public String getHeader(String name) {
        // A stored override, even with a null value, hides the container's header of the same
        // name.
        if (headers.containsKey(name)) {
            return headers.get(name);
        }
        return super.getHeader(name);
    }

    public String getHeadersString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String headerKey = e.getKey();
            String headerValue = e.getValue();
            // Values of headers in the masked-key list are masked before the header and value are
            // joined.
            if (MiddlewareValidationListener.getKeyList().contains(headerKey)) {
                headerValue = MiddlewareUtils.maskString(headerValue);
            }
            b.append(headerKey).append(": ").append(headerValue).append('\n');
        }
        return b.toString();
    }

    @Override
    public Cookie[] getCookies() {
        return cookies;
    }

    public InputStream getStreamData() {
        return streamData;
    }

    private void processForwardedRequestParams(final Object payload) {
        // Logs the masked raw body, then adds each "&"-separated pair in order. Empty tokens and
        // tokens without "=" are dropped.
        String postStream = payload.toString();
        DevicePayloadLogger.log("Device Payload Raw Request Body : %s", maskStream(postStream));
        StringTokenizer st = new StringTokenizer(postStream, "&");
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token == null || token.trim().length() <= 0) {
                continue;
            }
            // Limit 2 keeps any further "=" in the value, so "k=a=b" adds k→"a=b" after decoding.
            final String[] keyValue = token.split("=",2);
            if (keyValue.length == 2) {
                addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
            }
        }
    }
}
