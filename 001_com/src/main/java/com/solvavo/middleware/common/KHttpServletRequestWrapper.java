package com.solvavo.middleware.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.handler.MVLHandler;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * This class wraps the original servlet request and processes the multi part
 * data, exposing the resources again with the servlet API.
 * 
 */
public class KHttpServletRequestWrapper extends HttpServletRequestWrapper {

  private static final Logger LOGGER = Logger.getLogger(KHttpServletRequestWrapper.class);
  private HttpServletResponse response = null;
  private HashMap<String, String[]> requestMap = new HashMap<String, String[]>();
  private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private List<File> files = new ArrayList<File>();
  private Cookie[] cookies = null;
  private InputStream streamData = null;

  /**
   * Constructor; the request is parsed, not passed through.
   * 
   * @param request
   */
  public KHttpServletRequestWrapper(HttpServletRequest request) {
    this(request, false);
  }

  public KHttpServletRequestWrapper(HttpServletRequest request, boolean isRequestPassthrough) {
    super(request);
    DiagnosticLogService.setDiagnosticContextInfo(request, isRequestPassthrough);
    if (isRequestPassthrough) {
      streamData = getInputStream(request);
    } else {
      processRequest(request);
    }
    this.cookies = request.getCookies();
  }

  public InputStream getInputStream(HttpServletRequest request) {
    InputStream inputStream = null;
    HttpEntity entity;
    try {
      entity = new InputStreamEntity(request.getInputStream(), request.getContentLength());
      inputStream = entity.getContent();
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return inputStream;
  }

  /**
   * Abstracts the entire process of parsing the request and storing the request parameters and multi part data
   * 
   * @param request
   */
  public void processRequest(HttpServletRequest request) {
    parseInputStream(request);
  }

  /**
   * Get a request parameter.
   * 
   * @param name The name of the parameter.
   * @return The value of the parameter.
   */
  @Override
  public String getParameter(final String name) {
    String[] values = requestMap.get(name);
    return values != null && values.length > 0 ? values[0] : null;
  }

  /**
   * Override for getParameterNames.
   * 
   * @return Enumeration of parameter names.
   */
  public Enumeration<?> getParameterNames() {
    return new Vector<String>(requestMap.keySet()).elements();
  }

  /**
   * Override for getParameterValues.
   * 
   * @return Array of String representing parameter values.
   */
  @Override
  public String[] getParameterValues(final String name) {
    return requestMap.get(name);
  }

  /**
   * Override for getParameterMap.
   * 
   * @return Map with String key and values.
   */
  @Override
  public Map<String, String[]> getParameterMap() {
    return requestMap;
  }

  /**
   * Cleanup the map and files list.
   * 
   */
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

  /**
   * Set or adds a parameter.
   * 
   * @param name The name of the parameter.
   * @param value The value of the parameter.
   */
  public void setParameter(String name, String value) {
    requestMap.put(name, new String[] {value});
  }

  /**
   * Add a parameter.
   * 
   * @param key The name of the parameter.
   * @param value The value of the parameter.
   */
  public void addParameter(String key, String value) {
    if (MiddlewareValidationListener.getKeyList().contains(key)) {
      LOGGER.debug("Param name: " + key + " Param value: " + MiddlewareUtils.maskString(value));
    } else {
      LOGGER.debug("Param name: " + key + " Param value: " + value);
    }

    if ("httpheaders".equalsIgnoreCase(key)) {
      Map<String, String> headers = extractHeaders(value);
      for (Entry<String, String> entry : headers.entrySet()) {
        setHeader(entry.getKey(), entry.getValue());
      }
    }

    String values[] = null;
    if (requestMap.get(key) != null) {
      String currentValues[] = getParameterValues(key);
      values = new String[currentValues.length + 1];
      System.arraycopy(currentValues, 0, values, 0, currentValues.length);
      values[values.length - 1] = value;
      requestMap.put(key, values);
    } else {
      requestMap.put(key, new String[] {value});
    }
  }

  /**
   * Returns the List of uploaded files.
   * 
   * @return List of files
   */
  public List<File> getUploadedFiles() {
    return files;
  }

  /**
   * Returns the CacheId from the Client. CacheId can be sent as a URL Parameter as well as part of the cookie.
   * 
   * @return String CacheId
   */
  public String getCacheIdFromClient() {
    String cacheId = this.getParameter("cacheid");

    if (LOGGER.isDebugEnabled()) {
      if (MiddlewareValidationListener.getKeyList().contains("cacheid")) {
        LOGGER.debug("Cache id returned from request parameter: " + MiddlewareUtils.maskString(cacheId));
      } else {
        LOGGER.debug("Cache id returned from request parameter: " + cacheId);
      }
    }

    if (cacheId == null || cacheId.length() == 0) {
      Cookie[] cookies = this.getCookies();

      for (int i = 0; cookies != null && i < cookies.length; i++) {
        Cookie cookie = cookies[i];
        if ("cacheid".equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }

    if (LOGGER.isDebugEnabled()) {
      if (MiddlewareValidationListener.getKeyList().contains("cacheid")) {
        LOGGER.debug("Cache id returned from client: " + MiddlewareUtils.maskString(cacheId));
      } else {
        LOGGER.debug("Cache id returned from client: " + cacheId);
      }
    }

    return cacheId;
  }

  /**
   * Reads the JsonObject and adds them as Http Request parameters
   * If there are any JsonNull objects, it skips them.
   * 
   * @param inputPayload
   */
  public void addJsonAsRequestParameters(JsonObject inputPayload) {

    Set<Entry<String, JsonElement>> entrySet = inputPayload.entrySet();
    for (Entry<String, JsonElement> entry : entrySet) {
      if (!entry.getValue().isJsonNull()) {
        String entryValue = PayloadParserUtil.getEntryValueBasedOnType(entry.getValue());
        addParameter(entry.getKey(), entryValue);
      }
    }

  }


  /**
   * Processes the multi part data and returns the uploaded files as list in context
   * 
   * @param request
   */
  public void processMultipartData(HttpServletRequest request) {

    try {
      Object payloadOb = request.getAttribute("REQUEST_PAYLOAD");
      Object uploadFiles = request.getAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");

      request.removeAttribute("REQUEST_PAYLOAD");
      request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");

      if (payloadOb != null || uploadFiles != null) {
        // The payload and files were already read and stored on the request
        if (payloadOb != null) {
          processForwardedRequestParams(request, payloadOb);
        }
        if (uploadFiles != null) {
          files = (List<File>) uploadFiles;
        }
      } else // This is the actual request and need to be parsed now
      {
        final String fileUploadDir =
            MVLHandler.prepareFileUploadDir(ConfigUtility.getProperty("fileupload.dir"));

        DiskFileItemFactory factory =
            MVLHandler.createDiskFileItemFactory(request.getSession().getServletContext(), fileUploadDir);

        ServletFileUpload upload = new ServletFileUpload(factory);

        // Parse the request
        List<?> items = upload.parseRequest(request);

        for (int i = 0; items != null && i < items.size(); i++) {
          FileItem item = (FileItem) items.get(i);

          if (item.isFormField()) {
            // if the file is a form field - a parameter in this context
            addParameter(item.getFieldName(), item.getString());
          } else {
            // if the file is an uploaded file
            LOGGER.debug("Received file: " + item.getName());

            String fileName = item.getName();

            // Device payload logging records the name of the uploaded file
            LOGGER.debug("Received file: " + fileName);
            DevicePayloadLogger.log("Device payload handling a file with file name : %s ", fileName);

            String name = FilenameUtils.getName(fileName);
            String extension = FilenameUtils.getExtension(fileName);

            String exlcudedFileExtenstion =
                ConfigUtility.getProperty("excluded.file.extenesions",
                    "bat,sh,ini,jar,dll,exe,msi");
            String excludeSeparator = ConfigUtility.getProperty("excluded.file.extenesion.separator", ",");

            if (StringUtils.isNotBlank(extension)) {
              String[] excludedFiles = StringUtils.split(exlcudedFileExtenstion.toLowerCase(Locale.ROOT), excludeSeparator);
              if (excludedFiles == null || excludedFiles.length == 0
                  || !Arrays.asList(excludedFiles).contains(extension.toLowerCase(Locale.ROOT))) {
                File file = new File(fileUploadDir, name);
                item.write(file);
                files.add(file);
              }
            } else {
              LOGGER.debug("File not allowed: " + fileName);
            }

          }
        }

        request.setAttribute("REQUEST_PAYLOAD_UPLOAD_FILES", files);

        if (requestMap != null && requestMap.size() > 0) {
          StringBuilder reqParamBuilder = new StringBuilder();
          for (Entry<String, String[]> anEntry : requestMap.entrySet()) {
            reqParamBuilder.append(anEntry.getKey()).append("=");
            String[] val = anEntry.getValue();
            if (val != null && val.length > 0) {
              reqParamBuilder.append(anEntry.getValue()[0]);
            }
            reqParamBuilder.append("&");
          }
          if (reqParamBuilder.length() > 0) {
            reqParamBuilder.deleteCharAt(reqParamBuilder.length() - 1);
            addDeviceRequestDataToLogBean(request, reqParamBuilder.toString());
            request.setAttribute("REQUEST_PAYLOAD", reqParamBuilder.toString());
          }
        }
      }
    } catch (FileUploadException ex) {
      MiddlewareUtils.maskTrace("Error during the file upload.", ex);
    } catch (Exception ex) {
      MiddlewareUtils.maskTrace("Error while storing the uploaded files in given location.", ex);
    }
  }

  /**
   * Parses the query string parameters and stores them in the request map
   * 
   * @param request
   */
  public void getQueryStringFromRequest(HttpServletRequest request) {
    LOGGER.debug("Reading the query string parameters from the URL");
    String queryString = request.getQueryString();
    String[] parameters = queryString == null ? null : queryString.split("&");
    if (parameters == null || parameters.length == 0)
      return;

    StringBuilder b = new StringBuilder();

    for (String parameter : parameters) {
      String[] keyValue = parameter.split("=");
      if (keyValue.length == 2) {
        // Adding the URL decoded key and value to the map
        addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
        // Appending the key and value to string builder
        String keyVal = keyValue[1];
        if (MiddlewareValidationListener.getKeyList().contains(keyValue[0])) {
          keyVal = MiddlewareUtils.maskString(keyVal);
        }
        b.append(keyValue[0]).append(": ").append(keyVal).append('\n');
      }
    }
    ((DeviceRequestData) request.getAttribute("DeviceReqLogBean")).setQueryParams(b.toString());
  }

  /**
   * Copies the request parameter map from HttpServletRequest
   * 
   * @param request
   */
  public void getParameterMapFromRequest(HttpServletRequest request) {
    LOGGER.debug("Reading the request parameters");
    Map map = request.getParameterMap();
    if (map == null) {
      return;
    }
    StringBuilder b = new StringBuilder();
    for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
      String key = it.next();
      String parameterValues[] = request.getParameterValues(key);
      requestMap.put(key, parameterValues);

      String value = StringUtils.EMPTY;

      // Printing the post parameter name and value for Debugging purpose
      if (LOGGER.isDebugEnabled() || DevicePayloadLogger.isEnabled() || DiagnosticLogService.isTraceLogsEnabled()) {
        if (MiddlewareValidationListener.getKeyList().contains(key)) {
          value = MiddlewareUtils.maskString(parameterValues);
          LOGGER.debug("Param name: " + key + " Param value: " + value);
        } else {
          value = StringUtils.join(parameterValues, " ");
          LOGGER.debug("Param name: " + key + " Param value: " + value);
        }
      }

      // Appending the key and value to string builder
      b.append(key).append(": ").append(value).append('\n');
    }

    addDeviceRequestDataToLogBean(request, b.toString());
  }

  /**
   * Sets HttpServletResponse
   * 
   * @param responseWrapper
   */
  public void setResponse(HttpServletResponse responseWrapper) {
    this.response = responseWrapper;
  }

  /**
   * @return HttpServletResponse
   */
  public HttpServletResponse getResponse() {
    return this.response;
  }

  /**
   * Sets a header on this wrapper, overriding the one of the wrapped request
   * 
   * @param name
   * @param value
   */
  public void setHeader(String name, String value) {
    headers.put(name.trim(), value);
  }

  @Override
  public String getHeader(String name) {
    return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
  }

  public String getHeadersString() {
    StringBuilder b = new StringBuilder();

    for (Entry<String, String> e : headers.entrySet()) {
      String headerKey = e.getKey();
      String headerValue = e.getValue();

      if (MiddlewareValidationListener.getKeyList().contains(headerKey)) {
        headerValue = MiddlewareUtils.maskString(headerValue);
      }
      b.append(headerKey).append(": ").append(headerValue).append('\n');
    }
    return b.toString();
  }

  public String getHeadersAsString() {
    StringBuilder builder = new StringBuilder();
    Enumeration<String> headerNamesEnum = super.getHeaderNames();
    if (headerNamesEnum != null) {
        ArrayList<String> headerList = Collections.list(headerNamesEnum);
        for (String headerName : headerList) {
            String headerValue = super.getHeader(headerName);
            // consuming the common utility to mask the headers and it will work with regex
            headerValue = MaskUtils.maskParamValue(headerName, headerValue);
            builder.append(headerName).append(": ").append(headerValue).append('\n');
        }
    }
    return builder.toString();
  }

  @Override
  public Cookie[] getCookies() {
    return this.cookies;
  }

  /**
   * @return the streamData
   */
  public InputStream getStreamData() {
    return streamData;
  }

  /**
   * Adds the paramters from the forwarded request
   * 
   * @param request
   * @param payload
   */
  private void processForwardedRequestParams(HttpServletRequest request, Object payload) {
    addPayloadToRequest(request, payload);
  }

  public void addPayloadToRequest(HttpServletRequest request, Object payload) {
    String postStream = payload.toString();
    addDeviceRequestDataToLogBean(request, EncodeUtils.decode(postStream));

    StringTokenizer st = new StringTokenizer(postStream, "&");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (StringUtils.isNotBlank(token)) {
        // limit have used in the split, as we need not decode the other part of URL
        String[] keyValue = token.split("=", 2);
        if (keyValue.length == 2) {
          addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1])); // Instead of directly putting it into the hash table
        }
      }
    }
  }

  /**
   * Extracts key value pairs from the format {key1=value1, key2=value2}
   * 
   * @param value
   * @return
   */
  private Map<String, String> extractHeaders(String value) {

    Map<String, String> map = new HashMap(0);
    value = value.substring(1, value.length() - 1);
    String[] pairs = value.split(",");

    for (int i = 0; i < pairs.length; i++) {
      String pair = pairs[i];
      pair = pair.trim();
      if (pair == null || pair.length() == 0) {
        continue;
      }
      String[] keyValue = pair.split("=");
      map.put(keyValue[0], keyValue[1]);

    }
    return map;
  }

  private void parseInputStream(HttpServletRequest request) {
    String payloadOb = (String) request.getAttribute("REQUEST_PAYLOAD");

    getQueryStringFromRequest(request);

    if (ServletFileUpload.isMultipartContent(request)) {
      processMultipartData(request);
    } else if (StringUtils.isNotEmpty(payloadOb)) {
      // The payload was already read and stored on the request
      processForwardedRequestParams(request, payloadOb);
      request.removeAttribute("REQUEST_PAYLOAD");
    } else {
      processStreamData(request);
    }
  }

  /**
   * Retrieves the POST stream data from HttpServletRequest and adds it as request parameters
   * Adds the contents of stream data to the device request log bean
   * 
   * @param request
   */

  private void processStreamData(HttpServletRequest request) {
    try (PushbackInputStream pushbackInputStream = new PushbackInputStream(request.getInputStream());) {
      // peeking the first byte
      int read = pushbackInputStream.read();

      if (read != -1) {
        LOGGER.debug("Reading the request input stream.");
        // Pushing back the read byte
        pushbackInputStream.unread(read);

        // If the character is '{' character, it checks assumes the stream is RAW Json
        if (read == '{') {
          LOGGER.debug("Reading the request input stream as raw json.");
          JsonParser rawStreamParser = new JsonParser();
          JsonObject inputPayload = (JsonObject) rawStreamParser.parse(
              new InputStreamReader(pushbackInputStream, EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding())));
          addJsonAsRequestParameters(inputPayload);
          addDeviceRequestDataToLogBean(request, inputPayload.toString());

        } else { // It assumes the stream as key value pairs.
          LOGGER.debug("Reading the request input stream as key values.");
          String requestPayload = ObjectServiceUtil.getStringFromInputStream(pushbackInputStream, EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding()));
          request.setAttribute("REQUEST_PAYLOAD", requestPayload);
          addPayloadToRequest(request, requestPayload);
        }
      } else {
        LOGGER.debug("reading the request.getParameterMap");
        getParameterMapFromRequest(request);
      }
    } catch (IOException ex) {
      LOGGER.debug(ex.getMessage(), ex);

    }
  }

  /**
   * @param request
   * @param postStream
   */
  void addDeviceRequestDataToLogBean(HttpServletRequest request, String postStream) {
    // Masking the configured sensitive request parameters and adding to log bean
    String postData = maskStream(postStream);
    DeviceRequestData deviceRequestData = (DeviceRequestData) request.getAttribute("DeviceReqLogBean");
    deviceRequestData.setBody(postData);
    deviceRequestData.setHeaders(getHeadersAsString());
  }

  
  /**
   * Masks the values of the configured sensitive keys in the given key value or JSON stream.
   * 
   * @param postStream
   * @return
   */
  private String maskStream(String postStream) {
    for(String key: MiddlewareValidationListener.getKeyList()) {
      Pattern passwordPattern = Pattern.compile(key+"=[^&]+");
      Matcher matcher = passwordPattern.matcher(postStream);
      postStream = matcher.replaceAll(key+"=****");  
      postStream = postStream.replaceAll("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"(\\\\.|[^\"\\\\])*\"|[^,}\\]\\s]+)",
          Matcher.quoteReplacement("\"" + key + "\":\"****\""));
    }
    return postStream;
  }
}
