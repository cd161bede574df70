/*
 * Static helpers that write backend results and headers onto servlet responses. They cover error
 * text for pass-through replies, header copying with an exclusion list or a byte-size limit,
 * streaming of chunked results, gzip decompression, and headers parsed from a JSON array held in
 * config. addResponseHeaders also merges its headers into a per-request log bean that is stored as
 * a request attribute. Apart from the logger, the only state is one shared Gson instance.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.Gson;
import com.wellato.middleware.common.Closer;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.config.ConfigProperty;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for Response
 * 
 */
public final class ResponseUtils {

    private static final Logger LOGGER = LogManager.getLogger(ResponseUtils.class);
    
    /**
     * Public and shared, so other classes can reuse it; Gson instances are thread-safe.
     */
    public static final Gson GSON = new Gson();
    
    /**
     * Sets the failure response to response object for pass through replay.
     * 
     * @param response HttpServletResponse
     * @param exception exception object from which message is to be added
     */
    public static void updatePassThroughErrorResponse(HttpServletResponse response, Exception exception) {
        LOGGER.error("Error in pass through response", exception);
        if (exception instanceof MiddlewareException) {
            MiddlewareException middlewareException = (MiddlewareException) exception;
            // -1 means no status was set, and in that case the response keeps its current status.
            if (middlewareException.getHttpStatusCode() != -1) {
                response.setStatus(middlewareException.getHttpStatusCode());
            }
        }
        PrintWriter pw = null;
        try {
            // A blank message falls back to toString, so the client still gets at least the
            // exception class name.
            String errorResponse = StringUtils.isBlank(exception.getMessage()) ? exception.toString() : exception.getMessage();
            pw = response.getWriter();
            pw.write(errorResponse);
            pw.flush();
        } catch (IOException e) {
            LOGGER.error("Error while setting passthru error reponse ", e);
        } finally {
            // The writer is closed after the text is written, so nothing more can be written to
            // the body through it.
            Closer.closeQuietly(pw);
        }
    }
    
    /**
     * Copies response header from DataControllerResponse to HTTPServletResponse
     * 
     * @param response
     * @param dresponse
     */
    public static void addResponseHeadersToServletResponse(
            HttpServletResponse response, DataControllerResponse dresponse) {
        Map<String, String> headerMap = dresponse.getHeaders();

        if (headerMap != null) {
            // Device headers overwrite entries of the same name in the header map before the copy,
            // so on a duplicate the device value wins.
            headerMap.putAll(dresponse.getDeviceHeaders());
            for (String key : headerMap.keySet()) {
                // Entries with null values and names in the exclusion list are skipped.
                if (headerMap.get(key) != null && !MWConstants.RESPONSE_HEADERS_EXCLUDE_LIST.contains(key)) {
                    response.setHeader(key, headerMap.get(key));
                }
            }
        }
    }
    
    /**
     * Copies response result from backend call to response stream.
     * 
     * @param response
     * @param dataControllerResponse
     */
    public static void copyBackendResponseToServletResponse(HttpServletResponse response,
            DataControllerResponse dataControllerResponse) {
        InputStream input = null;
        try {
            // Only this attribute is streamed, and when it is absent nothing is written. Any
            // exception is logged rather than rethrown, and the input is closed in every case.
            Object chunkResultsObject = dataControllerResponse.getAttribute("chunkedresults_json");
            if (chunkResultsObject != null) {
                // Any other attribute type gives null here, which makes the copy throw, and that
                // ends in the log below.
                input = getStreamData(chunkResultsObject);
                IOUtils.copy(input, response.getOutputStream());
            }
        } catch (Exception e) {
            LOGGER.error("Error while setting pass through response", e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
    
    /**
     * An InputStream is returned as is, a BufferedHttpEntity yields its content, and any other
     * type gives null.
     */
    public static InputStream getStreamData(Object chunkResultsObject) throws IOException {
        if ((chunkResultsObject instanceof InputStream)) {
            return (InputStream) chunkResultsObject;
        } else if ((chunkResultsObject instanceof BufferedHttpEntity)) {
            return ((BufferedHttpEntity) chunkResultsObject).getContent();
        }
        return null;
    }

    public static void addResponseHeadersLogBean(HttpServletRequest request, Map<String, String> headers) {
        try {
            // If the attribute is missing or of another type, the resulting exception is only
            // logged and the headers are not recorded.
            DeviceResponseData logBean = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
            logBean.getHeaders().putAll(headers);
        } catch (Exception ex){
            LOGGER.error("Exception while adding headers to device reponse log bean.", ex);
        }
    }
    
    public static void addResponseHeaders(HttpServletRequest request, HttpServletResponse response, Map<String, String> headerMap) {
        if (headerMap != null && headerMap.size() > 0) {
            // The limit is read from config on each call, so a config change takes effect on the
            // next response.
            int headerSizeLimit = ServerProperties.HEADER_SIZE_LIMIT.getFromConfig();
            for (String headerKey : headerMap.keySet()) {
                // CR and LF become spaces so a value cannot split a header line, and a null value
                // becomes empty; "a\r\nb" becomes "a  b".
                String headerValue = (headerMap.get(headerKey) == null)?"":headerMap.get(headerKey).replace('\r', ' ').replace('\n', ' ');
                if(isValidResponseHeader(headerKey,headerValue, headerSizeLimit)) {
                    response.setHeader(headerKey, headerValue);
                }
            }
            // The log bean gets the original map, including values that were skipped for size or
            // that still hold CR or LF.
            addResponseHeadersLogBean(request, headerMap);
         }
    }
    
    public static boolean isValidResponseHeader(String headerKey, String headerValue, int headerSizeLimit) {
        // Size is counted in bytes of the platform default charset, not in characters, and a value
        // equal to the limit passes. With UTF-8 and a limit of 8, "ééééé" is 10 bytes and is
        // dropped.
        int headerSize = headerValue.getBytes().length;
        if (headerSize > headerSizeLimit) {
            LOGGER.debug("Header value size exceeded, hence skipping adding to response. Header name: {}, Size: {}, Size limit: {}", headerKey, headerSize, headerSizeLimit);
            return false;
        }
        return true;
    }
    
    public static void setUserConfiguredResponseHeaders(HttpServletResponse response, ConfigProperty<String> property) {
        // The config value is parsed as a JSON array of header objects; a blank or unparsable
        // value sets no headers.
        ResponseHeader[] userConfiguredHeaders = addUserResponseHeaders(property.getFromConfig());
        if(userConfiguredHeaders != null) {   
            for (ResponseHeader header : userConfiguredHeaders) {
                LOGGER.debug("Adding Header to response: {}, with value: {}", header.getName(), header.getValue());
                response.setHeader(header.getName(), header.getValue());
            }
        }
    }
    
    /**
     * The input must be one complete gzip stream, or the GZIPInputStream constructor throws
     * IOException before there is anything to close. The whole result is held in memory.
     */
    public static byte[] decompressGZIPContent(byte[] contentBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(contentBytes));
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return out.toByteArray();
    }
    
    static ResponseHeader[] addUserResponseHeaders(String arrayOfHeadersAsString){
        // A blank string gives null and does not reach Gson.
        if (StringUtils.isBlank(arrayOfHeadersAsString)) {
            return null;
        }
         try {
            return GSON.fromJson(arrayOfHeadersAsString, ResponseHeader[].class);
          }
          catch(Exception gsonException){
              LOGGER.error("Invalid format for Response Headers", gsonException);
              return null;
        }
    }
    
    /**
     * Empty private constructor for Utility class
     */
    private ResponseUtils() {
        
    }

}
