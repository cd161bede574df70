/*
 * Wraps an HTTP request and collects its parameters into its own map, then serves every
 * getParameter* call from that map instead of the wrapped request. In normal mode the constructor
 * parses the query string and then one body source: multipart parts, a url-encoded payload left in
 * the REQUEST_PAYLOAD attribute, a raw JSON object, a raw key-value body, or, for an empty body,
 * the container's parameter map. In passthrough mode nothing is parsed and only the body stream is
 * kept. Parsed payloads and uploaded files are stored back as request attributes so a later
 * wrapper on the same request reuses them instead of reading the body again. Values of keys in
 * MiddlewareValidationListener's key list are masked in logs.
 */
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

public class KHttpServletRequestWrapper extends HttpServletRequestWrapper {
	
	private static final Logger LOGGER = Logger.getLogger(KHttpServletRequestWrapper.class);
	
	/** Holds the output response */
	private HttpServletResponse response = null;
	
	/**
	 * Backs all parameter accessors; cleanup sets it to null, so the wrapper must not be queried
	 * or given parameters after cleanup.
	 */
	private HashMap<String,String[]> requestMap = new HashMap<String,String[]>();
	
	/**
	 * Case-insensitive ordering means getHeader("content-type") finds a header set as
	 * "Content-Type".
	 */
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * Temp files written from multipart uploads, or the list taken over from an earlier wrapper
	 * via the REQUEST_PAYLOAD_UPLOAD_FILES attribute.
	 */
	private List<File> files = new ArrayList<File> ();

	/**
	 * Only processRequest assigns this, so in passthrough mode getCookies returns null.
	 */
	private Cookie[] cookies = null;
		
	/**
	 * Only assigned in passthrough mode; null otherwise.
	 */
	private InputStream streamData = null;
	
	
	/**
	 * The default constructor that takes the original ServletRequest
	 * @param servletrequest The original ServletRequest
	 */
	public KHttpServletRequestWrapper(HttpServletRequest servletrequest) {
		this(servletrequest, false);
	}
	
	public KHttpServletRequestWrapper(HttpServletRequest servletrequest, boolean isRequestPassthrough) {
		super(servletrequest);
		// The diagnostic context is set before either branch, so it exists whether or not the body
		// is parsed.
		DiagnosticLogService.setDiagnosticContextInfo(servletrequest, isRequestPassthrough);
		if (isRequestPassthrough) {
			// Passthrough leaves the body unread and parses no parameters, so the parameter map
			// stays empty.
			streamData = getInputStream(servletrequest);
		} else {
			// Full parsing consumes the body stream, so the container's input stream can't be read
			// again afterwards.
			processRequest(servletrequest);
		}
	}
	
	public InputStream getInputStream(final HttpServletRequest servletrequest){
		InputStream istream = null;
		try{
			// The container stream is wrapped with its declared length (-1 when unknown); on
			// IOException the error is logged and null is returned.
			final HttpEntity entity = new InputStreamEntity(servletrequest.getInputStream(),servletrequest.getContentLength());
			istream = entity.getContent();
		} catch(IOException e){
			LOGGER.error(e.getMessage(), e);
		}
		return istream;
	}
	
	public void processRequest(final HttpServletRequest servletrequest){
		/**
		 * Process the Servlet request
		 */
		parseInputStream(servletrequest);
		
		// getHeadersAsString reads the wrapped request's headers, so headers added through an
		// httpheaders parameter are not in this log or on the diagnostic bean.
		DevicePayloadLogger.log("Device payload request headers : %s", getHeadersAsString());
		// Requires the DeviceReqLogBean attribute to be set earlier; without it the next line
		// throws NullPointerException.
		DeviceRequestData deviceRequestData = (DeviceRequestData)servletrequest.getAttribute("DeviceReqLogBean");
		deviceRequestData.setHeaders(this.getHeadersAsString());

		// Cookies are copied once here; the getCookies override returns this snapshot.
		cookies =  servletrequest.getCookies();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String) 
	 * This method is used to retrieve the value of the specified parameter obtained from constructor
	 */

	public String getParameter(String s) {
		String[] values = requestMap.get(s);
		// Only the first value is returned; null when the name is absent or its array is empty.
		return values != null && values.length > 0 ? values[0] : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameterNames()
	 */

	public Enumeration<?> getParameterNames() {
		// Copies the key set, so the enumeration doesn't change if parameters are added while it
		// is used.
		Vector<String> vect= new Vector<String>(requestMap.keySet());
		return vect.elements();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
	 */

	public String[] getParameterValues(String s) {
		return requestMap.get(s);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameterMap()
	 */
	public Map<String,String[]> getParameterMap() {
		
		// The live internal map is returned, so changes made by callers change what this wrapper
		// serves.
		return requestMap;
	}

	/**
	 * Only the references are cleared; files already written to disk stay there, and
	 * getUploadedFiles returns null afterwards.
	 */
	public void cleanup(){
		if(requestMap != null){
			requestMap.clear();
			requestMap = null;
		}
		
		if(files != null){
			files.clear();
			files = null;
		}
	}

	
	public void setParameter(String key, String value) {
		// Replaces all existing values with one, unlike addParameter, which appends.
		requestMap.put(key, new String[] { value });
	}

	public void addParameter(String key, String value) {
		// Masking only affects the debug log; the stored value is unmasked.
		if(MiddlewareValidationListener.getKeyList().contains(key)){
			LOGGER.debug("Param name: " + key + " Param value: " + MiddlewareUtils.maskString(value));
		} else {
			LOGGER.debug("Param name: " + key + " Param value: " + value);
		}

		// An httpheaders value such as "{A=1, B=2}" is split into wrapper headers A and B; the raw
		// string is still stored as a parameter below.
		if ("httpheaders".equalsIgnoreCase(key)) {
			Map<String, String> headers = extractHeaders(value);
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				setHeader(entry.getKey(), entry.getValue());
			}

		}
		String[] values = null;
		// Appends to the value array: existing ["a"] plus "b" becomes a new array ["a", "b"].
		if (requestMap.get(key) != null) {
			String[] currentValues = getParameterValues(key);
			values = new String[currentValues.length + 1];
			System.arraycopy(currentValues, 0, values, 0, currentValues.length);
			values[values.length - 1] = value;
			requestMap.put(key, values);
		} else {
			requestMap.put(key, new String[] {value});
		}
		
	}
	
	/**
	 * Method which returns the uploaded temporary files if any
	 * @return List of temporary file objects created for the uploaded files
	 */
	public List<File> getUploadedFiles(){
		return files;
	}

	
	/**
	 * Method to obtain the Cache ID from client
	 * @return String containing cache ID obtained from client
	 */
	public String getCacheIdFromClient() {
		// first try the get parameter
		String cacheid = this.getParameter("cacheid");

		if(LOGGER.isDebugEnabled()){
			if(MiddlewareValidationListener.getKeyList().contains("cacheid")){
				LOGGER.debug("Cache id returned from request parameter: " + MiddlewareUtils.maskString(cacheid));
			} else{
				LOGGER.debug("Cache id returned from request parameter: " + cacheid);
			}			
		}

		// second look at the cookie
		if (cacheid == null || cacheid.length() == 0) {
			// The cacheid cookie is consulted only when the parameter is missing or empty, and its
			// value is returned at once, skipping the second debug log.
			Cookie[] cookies = this.getCookies();

			for (int i = 0; cookies != null && i < cookies.length; i++) {
				
				Cookie c = cookies[i];
				String cookieName = c.getName();
				if("cacheid".equals(cookieName)) {
					return c.getValue();
				}
			   
			} // End of for
		} // End of if
		if(LOGGER.isDebugEnabled()){
			if(MiddlewareValidationListener.getKeyList().contains("cacheid")){
				LOGGER.debug("Cache id returned from client: " + MiddlewareUtils.maskString(cacheid));
			} else{
				LOGGER.debug("Cache id returned from client: " + cacheid);
			}
			
		}
		
			
		// Reached when there was a non-empty parameter or no matching cookie, so the result can be
		// null or empty.
		return cacheid;
	}

	public void addJsonAsRequestParameters(JsonObject inputPayload) {
	
		Set<Map.Entry<String, JsonElement>> entrySet = inputPayload.entrySet();

		for (Map.Entry<String, JsonElement> entry : entrySet) {
			// JSON null members produce no parameter; other top-level values are turned into
			// strings by PayloadParserUtil and appended via addParameter.
			if (!entry.getValue().isJsonNull()) {
				String entryValue = PayloadParserUtil.getEntryValueBasedOnType(entry.getValue());
				addParameter(entry.getKey(), entryValue);
			}
		}
	}
	
	/**
	 * Method which handles multi-part data processing
	 * @param servletrequest
	 */
	public void processMultipartData(HttpServletRequest servletrequest) {
		// Create a factory for disk-based file items
		try {
			Object payloadOb = servletrequest
					.getAttribute("REQUEST_PAYLOAD");
			Object uploadFiles = servletrequest
					.getAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
			// Both attributes are removed right after reading, so each stored result is consumed
			// by exactly one later wrapper.
			servletrequest.removeAttribute("REQUEST_PAYLOAD");
			servletrequest.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
			// Only when neither attribute exists is the body parsed here; otherwise the earlier
			// wrapper's results are reused below.
			if (payloadOb == null && uploadFiles == null) {

				//Here we parse the request payload as well as the file upload
				//Once the payload and file parts are parsed they will be set in the
				//servletrequest object as "REQUEST_PAYLOAD" and "REQUEST_PAYLOAD_UPLOAD_FILES"
				//attribute so that we can avoid the forwarding of the request and also 
				//re-parsing the request in a multithreading scenario

				String fileUploadDirPath = MVLHandler.prepareFileUploadDir(ConfigUtility.getProperty("fileupload.dir"));
				// getSession() creates a session if the request has none.
				DiskFileItemFactory factory = MVLHandler.createDiskFileItemFactory(servletrequest.getSession().getServletContext(), fileUploadDirPath);

				// Create a new file upload handler
				ServletFileUpload upload = new ServletFileUpload(factory);
				// Parse the request
				@SuppressWarnings("unchecked")
				List<FileItem> items = upload.parseRequest(servletrequest);
				// Form fields go through addParameter, so repeated field names accumulate as
				// multiple values.
				for (int i=0; items != null && i < items.size(); i++) {

					FileItem item = items.get(i);
					if (item.isFormField()) {
						// Process regular form field (input
						// type="text|radio|checkbox|", etc).
						this.addParameter(item.getFieldName(),
								item.getString());
					} else {
						// Process uploaded file
						File file = null;
						if(LOGGER.isDebugEnabled()){
							LOGGER.debug("Received file: "+item.getName());
						}

						String fileName = item.getName();
						if(LOGGER.isDebugEnabled()){
							LOGGER.debug("Received file: "+fileName);
						}
						DevicePayloadLogger.log("Device payload handling a file with file name : %s ", fileName);
						
						// getName drops any directory part of the client-supplied name, so the
						// file is written inside the temp directory created below.
						String name = FilenameUtils.getName(fileName);
						String extension = FilenameUtils.getExtension(fileName);
						String exlcudedFileExtenstion = ConfigUtility.getProperty("excluded.file.extenesions", "bat,sh,ini,jar,dll,exe,msi");
						String excludeSeparator = ConfigUtility.getProperty("excluded.file.extenesion.separator", ",");

						if(StringUtils.isNotBlank(extension)){
							String[] excludedFiles = StringUtils.split(exlcudedFileExtenstion,excludeSeparator);
							// The comparison trims and ignores case: "report.pdf" is written,
							// "setup.EXE" is skipped silently by default, and a name without
							// extension is skipped with a "not allowed" debug log.
							if(null == excludedFiles || excludedFiles.length == 0 || !containsIgnoreCase(excludedFiles, extension)){
								// Each file gets its own new temp directory under the upload dir,
								// so two uploads with the same name do not overwrite each other.
								file = new File(Files.createTempDirectory(Paths.get(fileUploadDirPath), "upload").toFile(), name);
								item.write(file);
								files.add(file);
							}
						}else{
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("File not allowed: "+fileName);
							}
						}
					}
				}

				// setting the parameters from the formdata that were uploaded by the client
				servletrequest
				.setAttribute("REQUEST_PAYLOAD_UPLOAD_FILES", files);
				// Rebuilds a "key=value&..." string from the first value of each parameter,
				// including query parameters added earlier, for reuse by a later wrapper; e.g.
				// {a:["1"], b:["2","3"]} gives "a=1&b=2" in map order, without re-encoding.
				if(requestMap != null && requestMap.size() > 0){
					StringBuilder reqParamBuilder = new StringBuilder();
					for(Map.Entry<String, String[]> anEntry : requestMap.entrySet()){
						reqParamBuilder.append(anEntry.getKey()).append("=");
						String[] val = anEntry.getValue();
						if(val != null && val.length > 0){
							reqParamBuilder.append(anEntry.getValue()[0]);
						}
						reqParamBuilder.append("&");
					}
					if(reqParamBuilder.length() > 0){
						// Removes the trailing '&' left by the loop.
						reqParamBuilder.deleteCharAt(reqParamBuilder.length() -1);
						servletrequest.setAttribute("REQUEST_PAYLOAD",
								reqParamBuilder.toString());
					}
				}
			} else {
				if (payloadOb != null) {
					processForwardedRequestParams(servletrequest, payloadOb);
				}
				if (uploadFiles != null) {
					// Unchecked cast; the earlier wrapper stored a List<File> under this
					// attribute.
					files = (List<File>) uploadFiles;
				}
			}
		} catch (FileUploadException ex) {
			// Failures are only logged, not rethrown, so the wrapper keeps whatever parameters and
			// files were added before the error.
			MiddlewareUtils.maskTrace(
					"Error during the file upload.", ex);
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(
					"Error while storing the uploaded files in given location.", ex);
		}
	}

	/**
	 * Despite its name, it returns nothing and adds query parameters to the map. Pairs are split
	 * on '=' and kept only with exactly two parts: "a=1" is kept, while "flag", "x=" (trailing
	 * empty part dropped) and "a=b=c" are skipped.
	 */
	public void getQueryStringFromRequest(HttpServletRequest request) {
		LOGGER.debug("Reading the query string parameters from the URL");
		final String queryString = request.getQueryString();
		final String[] parameters = queryString == null ? null: queryString.split("&");
		if(parameters == null || parameters.length == 0){
			return;
		}
		StringBuilder b = new StringBuilder();
		for(final String parameter : parameters){
			String[] keyValue = parameter.split("=");
			if(keyValue.length == 2){
				addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
				String keyVal = keyValue[1];
				// The mask check uses the raw, undecoded key, while the stored key is decoded.
				if(MiddlewareValidationListener.getKeyList().contains(keyValue[0])){
					keyVal = MiddlewareUtils.maskString(keyVal);
				}
				b.append(keyValue[0]).append(": ").append(keyVal).append('\n');
			}
		}
		// The undecoded pairs are also recorded on DeviceReqLogBean, which must already be a
		// request attribute.
		DevicePayloadLogger.log("Device Payload Query Parameters : %s",b.toString());
		((DeviceRequestData)request.getAttribute("DeviceReqLogBean")).setQueryParams(b.toString());
	}

	public void getParameterMapFromRequest(HttpServletRequest servletrequest) {
		LOGGER.debug("Reading the request parameters");
		// Used when the raw body is empty, so form data the container has already read is still
		// picked up.
		final Map map = servletrequest.getParameterMap();
		if(map == null){
			return;
		}
		StringBuilder b = new StringBuilder();
		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			String[] parameterValues = servletrequest.getParameterValues(key);
			requestMap.put(key, parameterValues);
			String value = "";
			// Values are built only when some logging is on; otherwise each name is recorded on
			// the diagnostic bean with a blank value, though the full values are still stored in
			// the map.
			if (LOGGER.isDebugEnabled() || DevicePayloadLogger.isEnabled() || DiagnosticLogService.isTraceLogsEnabled()) {
				if (MiddlewareValidationListener.getKeyList().contains(key)) {
					value = MiddlewareUtils.maskString(parameterValues);
					LOGGER.debug("Param name: " + key + " Param value: "
							+ value);
				} else {
					value = StringUtils.join(parameterValues, " ");
					LOGGER.debug("Param name: " + key + " Param value: "
							+ value);
				}
			}
			b.append(key).append(": ").append(value).append('\n');
		}
		DevicePayloadLogger.log("Device payload post parameters : %s",b.toString());
		DeviceRequestData deviceRequestData = (DeviceRequestData)servletrequest.getAttribute("DeviceReqLogBean");
		deviceRequestData.setBody(b.toString());
		deviceRequestData.setHeaders(this.getHeadersAsString());
		deviceRequestData.setRequestUrl(servletrequest.getRequestURL().toString());
	}
	
	
	
	/**
	 * Method which sets the response on this ServletRequestWrapper object
	 * @param responseWrapper
	 */
	public void setResponse(HttpServletResponse responseWrapper) {
		response = responseWrapper;
	}
	
	/**
	 * Method which gets the response set on this ServletRequestWrapper object
	 * @return HttpServletResponse
	 */
	public HttpServletResponse getResponse() {
		return response;
	}
	
	/**
	 * Method which sets the headrs to the KHttpServletRequestWrapper.
	 *
	 * @param name
	 * @param value
	 */
	public void setHeader(String name, String value) {
		
		// The name is trimmed before storing; a later put with the same name, ignoring case,
		// replaces the earlier value.
		headers.put(name.trim(), value);
	}
	
	/**
	 * Method which returns the header value of a specified header name contained in this request wrapper
	 * @param name - header name
	 * @return String - value of the header
	 */
	public String getHeader(String name) {
		// Headers set on the wrapper win; otherwise the wrapped request's header is returned.
		return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
	}
	
	/**
	 * Method which returns the headers of this request wrapper object
	 * @return String - a string representation of the headers specified in this request wrapper object
	 */
	public String getHeadersString() {
		StringBuilder b  = new StringBuilder();
		for(Map.Entry<String, String> e : headers.entrySet()){
			String headerKey = e.getKey();
			String headerValue = e.getValue();
			// Masks by exact membership in the key list, whereas getHeadersAsString masks through
			// MaskUtils.
			if(MiddlewareValidationListener.getKeyList().contains(headerKey)){
				headerValue = MiddlewareUtils.maskString(headerValue);
			}
			b.append(headerKey).append(": ").append(headerValue).append('\n');
		}
		return b.toString();
	}
	
	/**
	 * Returns a String object with request headers and their values.
	 * Masks the sensitive headers.
	 * 
	 * @return headers as string
	 */
	public String getHeadersAsString() {
		
		//get all headers names
		Enumeration<String> headerNamesEnum = super.getHeaderNames();
		//return empty string if no headers are found.
		if (headerNamesEnum == null) {
			return "";
		}
		//get all headers as a list
		ArrayList<String> headerList = Collections.list(headerNamesEnum);

		StringBuilder builder = new StringBuilder();

		// mask the sensitive keys and append all headers and their values
		for (String headerName : headerList) {
			// Reads from the wrapped request, so headers set only on this wrapper are left out.
			String headerValue = super.getHeader(headerName);
			headerValue = MaskUtils.maskParamValue(headerName, headerValue);
			builder.append(headerName).append(": ").append(headerValue)
			.append('\n');
		}

		return builder.toString();
	}

	public Cookie[] getCookies() {
		return cookies;
	}

	/**
	 * Null unless the wrapper was built in passthrough mode and the stream was obtained.
	 */
	public InputStream getStreamData(){
		return streamData;
	}

	private void processForwardedRequestParams(HttpServletRequest request, Object payload) {
		
		addPayloadToRequest(request, payload);
	}
	
	public void addPayloadToRequest(HttpServletRequest request, Object payload){
		String postStream=payload.toString();
		// The masked copy is only for the log and diagnostic bean; the unmasked postStream is
		// parsed below. With "password" in the key list, "user=a&password=x" is logged as
		// "user=a&password=****".
		String postData = this.maskStream(postStream);
		DevicePayloadLogger.log("Device payload raw request body : %s",postData);
		DeviceRequestData deviceRequestData = (DeviceRequestData)request.getAttribute("DeviceReqLogBean");
		deviceRequestData.setBody(postData);
		deviceRequestData.setHeaders(this.getHeadersAsString());
		deviceRequestData.setRequestUrl(request.getRequestURL().toString());

		// StringTokenizer skips empty tokens, so "a=1&&b=2" yields two tokens.
		StringTokenizer st = new StringTokenizer(postStream, "&");
		String token;
		String[] keyValue;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if(token == null || token.trim().length() <= 0){
				continue;
			}
			// Limit 2 keeps '=' inside the value: "q=a=b" gives key q, value "a=b", and "x=" gives
			// an empty value; a token without '=' is dropped.
			keyValue = token.split("=", 2);
			if(keyValue.length == 2){
				addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
			}
		}
	}

	private Map<String, String> extractHeaders(String value) {
		Map<String, String> map = new HashMap<String, String>(0);
		// Assumes one wrapping character at each end, e.g. "{A=1, B=2}"; a pair without '=' throws
		// ArrayIndexOutOfBoundsException, and a value holding ',' or '=' is cut at that character.
		value = value.substring(1, value.length() - 1);
		String[] pairs = value.split(",");
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			pair = pair.trim();
			if (pair != null && pair.length() != 0) {
				String[] keyValue = pair.split("=");
				map.put(keyValue[0], keyValue[1]);
			}
		}
		return map;
	}
	
	private void parseInputStream(HttpServletRequest request){
		// Read before the query string is parsed; a non-String value here would throw
		// ClassCastException.
		final String payloadOb = (String) request.getAttribute("REQUEST_PAYLOAD");
		//query param
		getQueryStringFromRequest(request);
		//multipart - payload without files
		if (ServletFileUpload.isMultipartContent(request)) {
			// Multipart is checked first; processMultipartData reads and removes REQUEST_PAYLOAD
			// itself.
			this.processMultipartData(request);
		//url encoded
		} else if (StringUtils.isNotEmpty(payloadOb)){
			this.processForwardedRequestParams(request, payloadOb);
			// Removed so the payload is parsed only once.
			request.removeAttribute("REQUEST_PAYLOAD");
		//raw data - x-www-form-urlencoded as key value pairs
		//raw data - x-www-form-urlencoded as json
		//raw data - json
		} else {
			processStreamData(request);
		}
		
	}

	private void processStreamData(HttpServletRequest request) {
		// One byte is peeked and pushed back so the parsers below still see the whole body.
		try(PushbackInputStream pushbackInputStream = new PushbackInputStream(request.getInputStream())) {

			final int read = pushbackInputStream.read();
			if (read != -1) {

				LOGGER.debug("Reading the request input stream.");
				pushbackInputStream.unread(read);

				// 123 is '{', the start of a JSON object
				if(read==123){
					LOGGER.debug("Reading the request input stream as raw json.");
					final JsonObject inputPayload = (JsonObject) new JsonParser().parse(new InputStreamReader(pushbackInputStream,
									EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding())));
					addJsonAsRequestParameters(inputPayload);
				}else{
					LOGGER.debug("Reading the request input stream as key values.");
					final String requestPayload = ObjectServiceUtil.getStringFromInputStream(pushbackInputStream, EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding()));
					// The raw body is stored so a later wrapper on the same request, whose stream
					// is already consumed, can parse it through parseInputStream.
					request.setAttribute("REQUEST_PAYLOAD", requestPayload);
					addPayloadToRequest(request, requestPayload);
				}
			} else {
				LOGGER.debug("reading the request.getParameterMap");
				getParameterMapFromRequest(request);
			}
		} catch (IOException ex) {
			// Read errors are only debug-logged; the wrapper keeps the parameters gathered so far.
			LOGGER.debug(ex.getMessage(),ex);
		}

	}

	private static boolean containsIgnoreCase(String[] values, String value) {
		for (String candidate : values) {
			// Both sides are trimmed and case is ignored, so " exe" in the configured list matches
			// the extension "EXE".
			if (candidate != null && candidate.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}

	private String maskStream(String postStream){
		Pattern passwordPattern;
		Matcher matcher;
		for (String key : MiddlewareValidationListener.getKeyList()) {
			// Each key is used as a regex prefix, and the value is matched up to the next '&'.
			passwordPattern = Pattern.compile(key+"=[^&]+");
			matcher = passwordPattern.matcher(postStream);
			postStream = matcher.replaceAll(key+"=****");
		}
		return postStream;
	}
	
}
