/*
 * Adapts a servlet request to the data controller request contract, layering caller-supplied
 * parameters and headers over the servlet's own. The constructor copies the given parameters,
 * parses their httpheaders entry into a case-insensitive header map, merges headers from the
 * pre-processor's request manager, and converts servlet cookies through the base class. Parameter
 * and header lookups check these overlays first and fall back to the servlet request; sessions and
 * the remote address come straight from it. Uploaded files are reachable only when the request is
 * a KHttpServletRequestWrapper. Clone builds a fresh instance over the same servlet request and
 * copies all four maps.
 */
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
 * This Java class provides implementation of {@link DataControllerRequest}. It
 * provides functionalities which allow user to access HTTP Parameters and
 * session.
 * 
 */
public class DataControllerRequestHttpImpl extends AbstractDataControllerRequestImpl {

	private final HttpServletRequest request;
	/**
	 * Case-insensitive, so getHeader ignores header name case; it holds parsed httpheaders entries
	 * and processor headers, which shadow servlet headers.
	 */
	private final Map<String, String> headersMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Parameters supplied by the caller or added later through addRequestParam_; each one shadows
	 * a servlet parameter of the same name.
	 */
	private final Map<String, String> additionalParams = new HashMap<>();

	public DataControllerRequestHttpImpl(HttpServletRequest request, Map<String, String> requestParams) {
		this.request = request;
		if (requestParams != null) {
			additionalParams.putAll(requestParams);
		}
		// The httpheaders entry is parsed before processor headers are merged, so a processor
		// header replaces a parsed header with the same case-insensitive name.
		extractHeaders(additionalParams.get("httpheaders"));
		headersMap.putAll(consumeHeadersFromCustomProcessor(request));
		extractCookiesAndConvertToApacheCookies(request.getCookies());
	}

	public DataControllerRequestHttpImpl(HttpServletRequest request, Map<String, String> requestParams, Session session) {
		this(request, requestParams);
		// Assigned directly because this class's setSession always throws.
		this.session = session;
	}

	@Override
	public String getParameter(String name) {
		String paramValue = additionalParams.get(name);
		return paramValue == null ? request.getParameter(name) : paramValue;
	}

	public String[] getParameterValues(String name) {
		String paramValue = additionalParams.get(name);
		// An additional param hides all servlet values for that name, giving a one-element array.
		return paramValue == null ? request.getParameterValues(name) : new String[] {paramValue};
	}

	@Override
	public Iterator<String> getParameterNames() {
		// A set, so a name present in both sources appears only once.
		Set<String> paramNames = new HashSet<>();
		@SuppressWarnings("unchecked")
		Map<String, ?> map = request.getParameterMap();
		if(map != null) {
			paramNames.addAll(map.keySet());
		}
		paramNames.addAll(additionalParams.keySet());
		return paramNames.iterator();
	}

	@Override
	public File getUploadedFile(String name) {
		if (name == null) {
			return null;
		}
		if (request instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request;
			List<File> files = krequest.getUploadedFiles();
			for (File file : files) {
				// Matches File.getName, the last path segment, and returns the first match; a
				// request that is not the wrapper yields null.
				if (name.equals(file.getName())) {
					return file;
				}
			}
		}
		return null;
	}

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
		return null;
	}

	public File[] getUploadedFiles() {
		if (request instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request;
			List<File> files = krequest.getUploadedFiles();
			return files.toArray(new File[files.size()]);
		}
		return null;
	}

	public Map<String, String[]> getSource() {
		return request.getParameterMap();
	}

	@Override
	public Session getSession(boolean createNewIfNotExist) {
		// Wraps the servlet session in a new HttpSessionImpl on each call; the session field set
		// by the constructor is not consulted here.
		HttpSession session = request.getSession(createNewIfNotExist);
		return session != null ? new HttpSessionImpl(session) : null;
	}

	@Override
	public void setSession(Session session) {
		throw new RuntimeException("Not Required for HTTP Request");
	}

	@Override
	public boolean containsKeyInRequest(String key) {
		return getParameter(key) != null;
	}

	@Override
	public Object getOriginalRequest() {
		return request;
	}

	@Override
	public String getHeader(String headerKey) {
		// Headers in headersMap win over servlet headers of the same name.
		return headersMap.containsKey(headerKey) ? headersMap.get(headerKey) : request.getHeader(headerKey);
	}

	@Override
	public void addRequestParam_(String key, String value) {
		additionalParams.put(key, value);
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	@Override
	public DataControllerRequest clone() {
		// Null params mean headers are rebuilt only from the servlet request and processor;
		// additional params and parsed headers are copied next.
		DataControllerRequestHttpImpl newRequest = new DataControllerRequestHttpImpl(request, null, session);
		newRequest.additionalParams.putAll(additionalParams);
		// Copied after construction, so the source's entries replace processor headers the
		// constructor rebuilt; cookies below likewise override re-extracted servlet cookies.
		newRequest.headersMap.putAll(headersMap);
		newRequest.attributesMap.putAll(attributesMap);
		newRequest.cookies.putAll(cookies);
		return newRequest;
	}

	@Override
	public Map<String, Object> getHeaderMap() {

		// Built from servlet headers only; parsed and processor headers in headersMap are not
		// included.
		return Enumerations.toMap(request.getHeaderNames(), request::getHeader);
	}

	// Parses a "{key=value, key=value}" string into headersMap
	private Map<String, String> extractHeaders(String value) {
		if (StringUtils.isNotBlank(value)) {
			// Strips the first and last characters, expected to be braces. Example: {Accept=a, b,
			// X=1} splits into Accept=a, " b" and " X=1"; " b" has no "=" and is appended
			// untrimmed, giving Accept as "a, b", then X as 1.
			value = value.substring(1, value.length() - 1);
			String[] pairs = value.split(",");
			String lastKey = null;
			for (int i = 0; i < pairs.length; i++) {
				String pair = pairs[i];
				if (lastKey != null && pair.indexOf('=') < 0) {
					// A part with no "=" belongs to the previous value, which held a comma.
					headersMap.put(lastKey, headersMap.get(lastKey) + "," + pair);
					continue;
				}
				pair = pair.trim();
				if (StringUtils.isNotBlank(pair)) {
					// Splits on the first "=" only; the value may be empty or contain "=".
					String[] keyValue = pair.split("=", 2);
					lastKey = keyValue[0].trim();
					headersMap.put(lastKey, keyValue[1].trim());
				}
			}
		}
		return headersMap;
	}
}
