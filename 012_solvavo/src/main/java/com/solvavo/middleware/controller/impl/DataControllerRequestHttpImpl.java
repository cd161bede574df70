/*
 * Adapts a servlet HttpServletRequest to the DataControllerRequest contract. Parameters given to
 * the constructor or added later through addRequestParam_ hide the servlet's own parameters of the
 * same name. Attributes live in a private map rather than on the servlet request. An "httpheaders"
 * parameter is parsed once, at construction, into a case-insensitive map that getHeader checks
 * before the servlet's headers. Uploaded files can only be reached when the wrapped request is a
 * KHttpServletRequestWrapper; otherwise the file accessors return null.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DataControllerRequestHttpImpl extends AbstractDataControllerRequestImpl {

	private HttpServletRequest request_ = null;
	private HashMap<String, String> additionalParams_ = new HashMap<String, String>(0);
	private final HashMap<String, Object> attrMap_ = new HashMap<String, Object>(0);
	/**
	 * Case-insensitive ordering lets a lookup of "content-type" find a parsed "Content-Type"
	 * entry.
	 */
	private final Map<String, String> headersMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	@Override
	public void updateOriginalRequest(Map<String, Object> map) {
	}

	public DataControllerRequestHttpImpl(HttpServletRequest request, Map<String, String> requestParams) {
		super();
		request_ = request;
		if (requestParams != null)
			additionalParams_.putAll(requestParams);
		// Headers are read from the copied parameters, so this step must come after the putAll
		// above.
		extractHeaders((additionalParams_ != null ? additionalParams_.get("httpheaders") : null));
		extractCookiesAndConvertToApacheCookies(request.getCookies());
	}

	/**
	 * Parses a form like "{a=1, b=2}": the first and last characters are dropped, pairs are split
	 * on commas and then on the first "=". A fragment with no "=" is joined back, with its
	 * comma, onto the previous value.
	 */
	private Map<String, String> extractHeaders(String value) {
		if (value != null && value.length() != 0) {
			value = value.substring(1, value.length() - 1);
			String[] pairs = value.split(",");
			String lastKey = null;
			for (int i = 0; i < pairs.length; i++) {
				String pair = pairs[i];
				pair = pair.trim();
				if (pair != null && pair.length() != 0) {
					String[] keyValue = pair.split("=", 2);
					if (keyValue.length < 2) {
						if (lastKey != null) {
							// The raw fragment is appended untrimmed and the whole value is
							// trimmed afterwards. For example, "{Accept=a, b, X=1}" splits into
							// "Accept=a", " b" and " X=1", so Accept becomes "a, b" and X becomes
							// "1".
							headersMap.put(lastKey, (headersMap.get(lastKey) + "," + pairs[i]).trim());
						}
						continue;
					}
					lastKey = keyValue[0].trim();
					headersMap.put(lastKey, keyValue[1].trim());
				}
			}
		}
		return headersMap;
	}

	@Override
	public String getParameter(String name) {
		// Added parameters win over servlet parameters. From the servlet, only its first value is
		// returned.
		String paramValue = (additionalParams_ != null ? additionalParams_.get(name) : null);
		if (paramValue == null) {
			paramValue = request_.getParameter(name);
		}
		return paramValue;
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] paramValues = null;
		String paramValue = (additionalParams_ != null ? additionalParams_.get(name) : null);
		// An added parameter yields a one-element array, hiding every servlet value under that
		// name.
		if (paramValue == null)
			paramValues = request_.getParameterValues(name);
		else
			paramValues = new String[] { paramValue };
		return paramValues;
	}

	@Override
	public Iterator<String> getParameterNames() {
		// The set unites both sources, so a name present in both appears once.
		Set<String> paramNames = new HashSet<String>();

		Map map = request_.getParameterMap();
		if (map != null) {
			paramNames.addAll(map.keySet());
		}
		if (additionalParams_ != null) {
			paramNames.addAll(additionalParams_.keySet());
		}
		return paramNames.iterator();
	}

	@Override
	public File getUploadedFile(String name) {
		File file = null;
		if (name == null) {
			return null;
		}
		if (request_ instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
			List<File> files = krequest.getUploadedFiles();
			for (File temp : files) {
				// Matching uses File.getName(), the last path segment, and the first match in the
				// wrapper's list wins.
				if (name.equals(temp.getName())) {
					file = temp;
					break;
				}
			}
		}
		return file;
	}

	@Override
	public String[] getUploadedFileNames() {
		// Stays null, not empty, when the request is not a KHttpServletRequestWrapper. Otherwise
		// the order follows the wrapper's list.
		String[] fileNames = null;
		if (request_ instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
			List<File> files = krequest.getUploadedFiles();
			fileNames = new String[files.size()];
			int i = 0;
			for (File file : files) {
				fileNames[i++] = file.getName();
			}
		}
		return fileNames;
	}

	@Override
	public File[] getUploadedFiles() {
		if (request_ instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
			List<File> files = krequest.getUploadedFiles();
			return files.toArray(new File[files.size()]);
		}
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		return attrMap_.get(name);
	}

	@Override
	public void setAttribute(String name, Object val) {
		attrMap_.put(name, val);
	}

	@Override
	public Iterator<String> getAttributeNames() {
		return attrMap_.keySet().iterator();
	}

	@Override
	public Map getSource() {
		// Only the servlet's parameters are returned; added parameters are not included.
		return request_.getParameterMap();
	}

	@Override
	public Session getSession() {
		HttpSession ses = request_.getSession();
		if (ses == null) {
			return null;
		}
		// Each call builds a new HttpSessionImpl, so callers get distinct wrapper objects over the
		// same servlet session.
		return new HttpSessionImpl(ses);
	}

	@Override
	public Session getSession(boolean b) {
		HttpSession ses = request_.getSession(b);
		if (ses == null) {
			return null;
		}
		return new HttpSessionImpl(ses);
	}

	@Override
	public boolean containsKeyInRequestContext(String key) {
		return attrMap_.containsKey(key);
	}

	@Override
	public boolean containsKeyInRequest(String key) {
		return (this.getParameter(key) != null);
	}

	@Override
	public void setSession(Session session) {
		// The session always comes from the servlet request, so replacing it is refused with an
		// exception.
		throw new RuntimeException("Not Required for HTTP Request");
	}

	@Override
	public Object getOriginalRequest() {
		return request_;
	}

	@Override
	public String getHeader(String headerKey) {
		// Parsed headers take precedence over a servlet header of the same name, whatever its
		// case.
		if (headersMap.containsKey(headerKey)) {
			return headersMap.get(headerKey);
		} else {
			return request_.getHeader(headerKey);
		}
	}

	@Override
	public void addRequestParam_(String k, String v) {
		if (additionalParams_ == null) {
			additionalParams_ = new HashMap<String, String>();
		}
		// A later call with the same key replaces the earlier value, and it also hides the servlet
		// parameter of that name.
		additionalParams_.put(k, v);
	}

	@Override
	public String getRemoteAddr() {
		return request_.getRemoteAddr();
	}

	@Override
	public DataControllerRequest clone() {
		super.clone();
		// The new instance wraps the same servlet request. The three maps are then copied with
		// putAll, which shares their value objects rather than duplicating them.
		DataControllerRequestHttpImpl newRequest = new DataControllerRequestHttpImpl(request_, null);
		newRequest.additionalParams_.putAll(additionalParams_);
		newRequest.attrMap_.putAll(attrMap_);
		newRequest.cookies.putAll(cookies);
		return newRequest;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		Map<String, Object> reqHeaderMap = new HashMap<String, Object>();
		// Only the servlet's headers are listed, one value per name through getHeader; parsed
		// header overrides are not included.
		Enumeration<?> headerNames = this.request_.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String key = (String) headerNames.nextElement();
			reqHeaderMap.put(key, this.request_.getHeader(key));
		}
		return reqHeaderMap;
	}
}
