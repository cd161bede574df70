/*
 * Wraps a servlet request and gathers its parameters into its own map, so later parameter lookups
 * read that map instead of the container's. The parameters come from the query string and then
 * from one body source: multipart parts, a forwarded payload attribute, a JSON or key-value body,
 * or the container's parameter map. Headers can be overridden through a case-insensitive map that
 * is filled from an "httpheaders" parameter, and other header lookups fall back to the wrapped
 * request. All parsing happens in the constructor, and it writes a masked copy of the body and
 * headers into the DeviceRequestData bean held in the request attributes. The REQUEST_PAYLOAD and
 * REQUEST_PAYLOAD_UPLOAD_FILES attributes are read and written so that a later wrapper on the same
 * request reuses data already read instead of reading the consumed stream again.
 */
package com.solvavo.middleware.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.api.TypeParser;
import com.solvavo.middleware.api.processor.impl.InputData;
import com.solvavo.middleware.api.processor.impl.PayloadUnit;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewarePayloadParsingUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KHttpServletRequestWrapper extends AbstractRequestWrapper {
	private static final Logger LOGGER = LogManager.getLogger(KHttpServletRequestWrapper.class);
	/**
	 * Maps a parameter name to its values in arrival order: addParameter appends a value and
	 * setParameter replaces all values.
	 */
	private HashMap<String, String[]> requestMap = new HashMap<>();
	/**
	 * Header overrides, keyed case-insensitively so that "Content-Type" and "content-type" share
	 * one entry; getHeader checks this map before the wrapped request.
	 */
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private List<File> files;
	private Cookie[] cookies = null;
	/**
	 * Set only in passthrough mode and stays null otherwise.
	 */
	private InputStream streamData = null;
	
	public KHttpServletRequestWrapper(HttpServletRequest req) {
		this(req, false);		
	}
	
	public KHttpServletRequestWrapper(HttpServletRequest req, boolean isRequestPassthrough) {
		super(req);
		files = new ArrayList<>();
		DiagnosticLogService.setDiagnosticContextInfo(req, isRequestPassthrough);
		// In passthrough mode nothing is parsed, not even the query string, so requestMap stays
		// empty and the body is left unread for getStreamData.
		if (isRequestPassthrough) {
			this.streamData = this.getInputStream(req);
		} else {
			processRequest(req);
		}
		cookies = req.getCookies();
	}
	
	/**
	 * Wraps the container stream with its declared length (-1 when unknown) and returns the
	 * entity's content stream, or null after logging if the container stream cannot be opened.
	 */
	public InputStream getInputStream(HttpServletRequest req) {
		InputStream is = null;
		try {
			HttpEntity entity = new InputStreamEntity(req.getInputStream(), req.getContentLength());
			is = entity.getContent();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return is;
	}

	public void processRequest(HttpServletRequest req) {
		parseInputStream(req);
	}

	/**
	 * Returns the first value recorded for the name, or null when the name is absent or has an
	 * empty array.
	 */
	public String getParameter(String name) {
		String[] ob = (String[]) requestMap.get(name);
		String value = null;
		if (ob != null && ob.length > 0) {
			value = ob[0];
		}
		return value == null ? null : value;
	}

	/**
	 * Enumerates a snapshot of the names taken at call time.
	 */
	public Enumeration<?> getParameterNames() {
		return (new Vector<>(requestMap.keySet())).elements();
	}

	public String[] getParameterValues(String name) {
		return (String[]) requestMap.get((Object)name);
	}

	/**
	 * Returns the internal map itself, so changes made through it change the parameters this
	 * wrapper reports.
	 */
	public Map<String, String[]> getParameterMap() {
		return requestMap;
	}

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

	public void setParameter(String key, String val) {
		requestMap.put(key, new String[] { val });
	}

	/**
	 * Appends rather than replaces: adding "a"=1 and then "a"=2 stores {"1","2"}, and
	 * getParameter("a") still returns "1".
	 */
	public void addParameter(String key, String val) {
		MaskUtils.logDebugWithMasking("Param", key, val);
		// A value such as "{X-A=1, X-B=2}" becomes two header overrides, and the raw string is
		// also kept as an ordinary parameter below.
		if ("httpheaders".equalsIgnoreCase(key)) {
			Map<String, String> globalHeaders = extractHeaders(val);
			for (Map.Entry<String, String> groupHeader : globalHeaders.entrySet()) {
				setHeader(groupHeader.getKey(), groupHeader.getValue());
			}
		}

		String[] temp = null;
		if (requestMap.get((Object)key) != null) {
			String[] arr = getParameterValues(key);
			// Grows the array by one, copies the old values and puts the new value last.
			temp = new String[arr.length + 1];
			System.arraycopy(arr, 0, temp, 0, arr.length);
			temp[temp.length - 1] = val;
			requestMap.put(key, temp);
		} else {
			requestMap.put(key, new String[] { val });
		}
	}

	public List<File> getUploadedFiles() {
		return files;
	}

	/**
	 * An empty or missing "cacheid" parameter falls back to a cookie of that name; a cookie hit
	 * returns at once, without the second log line.
	 */
	public String getCacheIdFromClient() {
		String result = getParameter("cacheid");
		MaskUtils.logDebugWithMasking("Cache id returned from request parameter", "cacheid", result);
		if (result == null || result.length() == 0) {
			Cookie[] cookies = getCookies();
			for (int i = 0; cookies != null && i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if ("cacheid".equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		MaskUtils.logDebugWithMasking("Cache id returned from client", "cacheid", result);
		return result;
	}

	/**
	 * Skips JSON nulls and turns each other value into a string through PayloadParserUtil, so each
	 * top-level key becomes one parameter.
	 */
	public void addJsonAsRequestParameters(JsonObject reqJO) {
			Set<Map.Entry<String, JsonElement>> entrySet = reqJO.entrySet();
			for (Map.Entry<String, JsonElement> entry : entrySet) {
				if (entry.getValue().isJsonNull()) {
					continue;
				}
				String entryVal = PayloadParserUtil.getEntryValueBasedOnType(entry.getValue());
				addParameter(entry.getKey(), entryVal);
			}
		}
	

	public void processMultipartData(HttpServletRequest req) {
		try {
			Object payloadOb = req.getAttribute("REQUEST_PAYLOAD");
			Object uploadFiles = req.getAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
			// Both attributes are removed before use; the fresh-parse branch sets them again from
			// this wrapper's own results.
			req.removeAttribute("REQUEST_PAYLOAD");
			req.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
			// Parts are parsed only when no earlier handling left a payload or file list on the
			// request.
			if (payloadOb == null && uploadFiles == null) {
				BiFunction<FileItem, HttpServletRequest, PayloadUnit> biFunction = TypeParser.fileItemToPayloadUnitParser();
				InputData inputData = MiddlewarePayloadParsingUtil.processMultipartData(req, biFunction);
				inputData.getPayloadUnitKeys().forEach(key -> {
					PayloadUnit value = inputData.getPayloadUnit(key);
					if (value.getType().equals(File.class)) {
						File uploadedFile = (File) value.getValue();
						// Every file part is recorded under the parameter "data" with the file
						// name, whatever the part's own key, so several files give "data" several
						// values.
						addParameter("data", uploadedFile.getName());
						files.add(value.getValue());
					} else {
						addParameter(key, (String) value.getValue());
					}
				});
				req.setAttribute("REQUEST_PAYLOAD_UPLOAD_FILES", files);
				// Builds "k1=v1&k2=v2" from the first value of each parameter, including
				// query-string parameters added earlier, and publishes it as REQUEST_PAYLOAD.
				if (requestMap != null && requestMap.size() > 0) {
					StringBuilder reqParamBuilder = new StringBuilder();
					for (Map.Entry<String, String[]> anEntry : requestMap.entrySet()) {
						reqParamBuilder.append(anEntry.getKey()).append("=");
						String[] val = anEntry.getValue();
						if (val != null && val.length > 0) {
							reqParamBuilder.append(anEntry.getValue()[0]);
						}
						reqParamBuilder.append("&");
					}
					if (reqParamBuilder.length() > 0) {
						// Drops the trailing "&" left by the loop.
						reqParamBuilder.deleteCharAt(reqParamBuilder.length() - 1);
						addDeviceRequestDataToLogBean(req, reqParamBuilder.toString());
						req.setAttribute("REQUEST_PAYLOAD", reqParamBuilder.toString());
					}
				}
			} else {
				if(payloadOb != null) {
					processForwardedRequestParams(req, payloadOb);
				}
				// Reuses the file list left by the earlier handling instead of reading the parts
				// again.
				if (uploadFiles != null)
					files = (List<File>) uploadFiles;
			}
		} catch (Exception ex) {
			// Any failure is logged through masking, and the parameters added before it are kept.
			MaskUtils.maskTrace("Error while storing the uploaded files in given location.", ex);
		}
	}

	public void getQueryStringFromRequest(HttpServletRequest req) {
		LOGGER.debug("Reading the query string parameters from the URL");
		String queryString = req.getQueryString();
		String[] parameters = queryString == null ? null : queryString.split("&");
		if (parameters == null || parameters.length == 0) {
			return;
		}

		StringBuilder b = new StringBuilder();
		String[] keyValue;
		for (String parameter : parameters) {
			keyValue = parameter.split("=");
			// Only exact pairs are kept: "a=" gives one part and "a=b=c" gives three, so both are
			// skipped.
			if (keyValue.length != 2) {
				continue;
			}
			addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
			String keyVal = keyValue[1];
			// Masking is checked against the raw, undecoded key, and the log text holds the raw
			// value.
			if(MiddlewareValidationListener.getKeyList().contains(keyValue[0])){
				keyVal = MaskUtils.maskString(new String[] { keyVal });
			}
			b.append(keyValue[0]).append(": ").append(keyVal).append('\n');
		}
		((DeviceRequestData) req.getAttribute("DeviceReqLogBean")).setQueryParams(b.toString());
	}

	@SuppressWarnings("unchecked")
	public void getParameterMapFromRequest(HttpServletRequest req) {
		LOGGER.debug("Reading the request parameters");
		Map<String, String[]> map = req.getParameterMap();
		if (map ==null) {
			return;
		}
		StringBuilder b = new StringBuilder();
		String key;
		String[] parameterValues;
		String value;
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			key = it.next();
			parameterValues = req.getParameterValues(key);
			// Puts the container's values directly, replacing any entry for the same key, such as
			// one already taken from the query string.
			requestMap.put(key, parameterValues);
			// The value is always logged as an empty string, so the log shows only parameter
			// names.
			value = "";
			if (LOGGER.isDebugEnabled() || DevicePayloadLogger.isEnabled() || DiagnosticLogService.isTraceLogsEnabled()) {
				MaskUtils.logDebugWithMasking("Param", key, value);
			}
			b.append(key).append(": ").append(value).append('\n');
		}
		addDeviceRequestDataToLogBean(req, b.toString());
	}

	public void setHeader(String key, String value) {
		// Only the key is trimmed and the value is stored as given.
		headers.put(key.trim(), value);
	};

	@Override
	public String getHeader(String key) {
		return headers.containsKey(key) ? headers.get(key) : super.getHeader(key);
	}

	/**
	 * Lists only the override headers in case-insensitive key order, masking the values of keys in
	 * the validation key list.
	 */
	public String getHeadersString() {
		StringBuilder b = new StringBuilder();

		for (Map.Entry<String, String> e : headers.entrySet()) {
            String headerKey = e.getKey();
            String headerValue = e.getValue();
			if(MiddlewareValidationListener.getKeyList().contains(headerKey)){
				headerValue = MaskUtils.maskString(new String[] { headerValue });
			}
            b.append(headerKey).append(": ").append(headerValue).append('\n');
		}
		return b.toString();
	}
	
	 /**
	  * Lists the wrapped request's headers rather than the overrides, with each value passed
	  * through maskParamValue.
	  */
	 public String getHeadersAsString() {
	        StringBuilder builder = new StringBuilder();

	        Enumerations.forEach(super.getHeaderNames(),
	                headerName -> super.getHeader(headerName),
	                (key, value) -> {
	                    value = MaskUtils.maskParamValue(key, value);
	                    builder.append(key).append(": ").append(value).append('\n');
	                });

	        return builder.toString();
	    }

	public Cookie[] getCookies() {
		return cookies;
	}

	public InputStream getStreamData() {
		return streamData;
	}
	
    private void processForwardedRequestParams(HttpServletRequest req, Object payloadOb) {
        addPayloadToRequest(req, payloadOb);
    }
    
    public void addPayloadToRequest(HttpServletRequest req, Object payloadOb) {
    	String postStream = payloadOb.toString();
        // The whole payload is decoded once for the log bean before it is split into parameters.
        addDeviceRequestDataToLogBean(req, EncodeUtils.decode(postStream));
		StringTokenizer st = new StringTokenizer(postStream, "&");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (StringUtils.isNotBlank(token)) {
				// Splits on the first "=" only, so "a=b=c" gives a -> "b=c" and "a=" gives a ->
				// "", unlike the query-string parser.
				String[] keyValue = token.split("=", 2);
				if (keyValue.length == 2) {
					addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
				}
			}
		}
    }

    /**
     * Masks the body, then stores it with the current headers; does nothing when the request
     * carries no DeviceReqLogBean.
     */
    void addDeviceRequestDataToLogBean(HttpServletRequest req, String postStream) {
        String postData = maskStream(postStream);
        DeviceRequestData deviceRequestData = (DeviceRequestData) req.getAttribute("DeviceReqLogBean");
        if (deviceRequestData != null) {
            deviceRequestData.setBody(postData);
            deviceRequestData.setHeaders(getHeadersAsString());
        } 
    }
    
	/**
	 * Removes the first and last characters (the braces), splits on commas and then on "=":
	 * "{X-A=1, X-B=2}" gives X-A -> 1 and X-B -> 2, and input shorter than two characters gives an
	 * empty map.
	 */
	private Map<String, String> extractHeaders(String globalFlow) {
		Map<String, String> map = new HashMap<>(0);
		if (globalFlow.length() < 2) {
			return map;
		}
		globalFlow = globalFlow.substring(1, globalFlow.length() - 1);
		String[] keyValuePairs = globalFlow.split(",");
		String[] pair;
		for (int i = 0; i < keyValuePairs.length; i++) {
			String keyValuePair = keyValuePairs[i];
			keyValuePair = keyValuePair.trim();
			if (keyValuePair == null || keyValuePair.length() == 0) {
				continue;
			}
			// Only the first two pieces are used, so "a=b=c" keeps a -> b, and values cannot
			// contain commas.
			pair = keyValuePair.split("=");
			if (pair.length < 2) {
				continue;
			}
			map.put(pair[0], pair[1]);
		}
		return map;
	}

	/**
	 * The query string is always parsed first, and then exactly one body source is used, in
	 * priority order: multipart, the forwarded payload attribute, the raw stream.
	 */
	private void parseInputStream(HttpServletRequest req) {
		String payloadOb =(String)req.getAttribute("REQUEST_PAYLOAD");
		getQueryStringFromRequest(req);
		if (ServletFileUpload.isMultipartContent(req)) {
			processMultipartData(req);
		} else if (StringUtils.isNotEmpty(payloadOb)) {			
			processForwardedRequestParams(req, payloadOb);
	        // Removed after use so that a later wrapper on the same request reads the stream path
	        // instead.
	        req.removeAttribute("REQUEST_PAYLOAD");
		} else {
			processStreamData(req);
		} 
	}

	private void processStreamData(HttpServletRequest req) {
		try (PushbackInputStream pushbackInputStream = new PushbackInputStream(req.getInputStream())) {
			// Peeks at one byte to choose the format; -1 means an empty body.
			int read = pushbackInputStream.read();
			if (read != -1) {
				LOGGER.debug("Reading the request input stream.");
				// Pushes the byte back so the parser sees the whole body.
				pushbackInputStream.unread(read);
				// 123 is '{', so the body is parsed as a JSON object and the cast requires an
				// object at the top level.
				if (read == 123) {
					LOGGER.debug("Reading the request input stream as raw json.");
					JsonObject reqJO = (JsonObject) new JsonParser().parse(
							new InputStreamReader(pushbackInputStream, EncodeUtils.getEncodingOrDefault(req.getCharacterEncoding())));
					addJsonAsRequestParameters(reqJO);
					addDeviceRequestDataToLogBean(req, reqJO.toString());
				} else {
					LOGGER.debug("Reading the request input stream as key values.");
					String requestPayload = MiddlewarePayloadParsingUtil.getStringFromInputStreamQuietly(pushbackInputStream,
							EncodeUtils.getEncodingOrDefault(req.getCharacterEncoding()));
					// Keeps the raw payload as an attribute for later wrappers on the same
					// request.
					req.setAttribute("REQUEST_PAYLOAD", requestPayload);
					addPayloadToRequest(req, requestPayload);
				}
			} else {
				LOGGER.debug("reading the request.getParameterMap");
				// With an empty stream, parameters come from the container's own parameter map.
				getParameterMapFromRequest(req);
			}
		} catch (IOException ex) {
			// Read failures are logged at debug level, and any parameters added before the failure
			// remain.
			LOGGER.debug(ex.getMessage(),ex);
		}

	}
		
	/**
	 * For each sensitive key, replaces "key=value" up to the next "&" with "key=****": with the
	 * key "password", "user=a&password=x1&b=2" becomes "user=a&password=****&b=2".
	 */
	private String maskStream(String postStream) {
		Matcher matcher = null;
		Pattern passwordPattern = null;
		for(String key : MiddlewareValidationListener.getKeyList()){
			passwordPattern = Pattern.compile(key + "=[^&]+");
			matcher = passwordPattern.matcher(postStream);
			postStream = matcher.replaceAll(key + "=****");
		}
		return postStream;
	}
}
