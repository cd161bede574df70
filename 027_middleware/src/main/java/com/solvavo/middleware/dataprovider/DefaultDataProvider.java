/*
 * Sends a data controller request to a backend URL over Apache HttpClient and records the outcome
 * on the controller request. execute fixes the URL and HTTP method and builds a body for methods
 * that carry one: multipart for files, otherwise a form, text or a pass-through stream.
 * executeHttpMethodAndGetResponse then adds sanitised headers, runs the call through
 * ConnectorUtils and maps the status code to an opstatus attribute. Failures surface as
 * ConnectorException, and the connection is released in a finally block after each call.
 */
package com.solvavo.middleware.dataprovider;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.utilities.CookieUtils;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class DefaultDataProvider implements DataProvider {

	private static final Logger LOGGER = Logger.getLogger(DefaultDataProvider.class);

	/**
	 * Handed to ConnectorUtils.executeHttpMethod on every call.
	 */
	private final DataAdapterEventNotifier eventNotifier;

	public DefaultDataProvider(DataAdapterEventNotifier eventNotifier) {
		this.eventNotifier = eventNotifier;
	}

	@Override
    public void execute(String dataURL, final DataControllerRequest dataControllerRequest,
						final DataControllerResponse dataControllerResponse, String strDocument, Map<String, String> headerMap,
						List<File> filesToUpload, HashMap configurations) throws ConnectorException
	{
		dataURL = ConnectorUtils.updateQueryString(dataURL, dataControllerRequest, configurations);
		LOGGER.debug("URL string : " + dataURL);

		// An explicit http.method wins; when it is blank the method follows the body, e.g.
		// document "a=1" gives POST and an empty document gives GET.
		String httpMethodAsStr = (String) configurations.get("http.method");
		HttpMethods httpMethod;

		if (StringUtils.isBlank(httpMethodAsStr)) {
			httpMethod = StringUtils.isBlank(strDocument) ? HttpMethods.GET : HttpMethods.POST;
		} else {
			httpMethod = HttpMethods.getHttpMethod(httpMethodAsStr);
		}

		HttpRequestBase httpRequestBase = httpMethod.getHttpRequest(dataURL);
		// Only methods that carry an entity get a body; for any other method the document and
		// files are not sent.
		if (httpMethod.isEntitySupported()) {
			HttpEntityEnclosingRequestBase httpEntityEnclosingRequest = prepareHttpMethodWithEntity(dataControllerRequest,
					(HttpEntityEnclosingRequestBase) httpRequestBase, configurations, strDocument, filesToUpload,
					headerMap);
			httpRequestBase = httpEntityEnclosingRequest;
		}
		executeHttpMethodAndGetResponse(dataControllerRequest, dataControllerResponse, configurations, headerMap,
				httpRequestBase);
	}

	private HttpEntityEnclosingRequestBase prepareHttpMethodWithEntity(DataControllerRequest dataControllerRequest,
																	   HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase,
																	   Map<String, Object> configurations, String strDocument,
																	   List<File> filesToUpload, Map<String, String> headerMap) throws ConnectorException {
		// A null entity, such as for a blank document with no files, leaves the request body
		// unset.
		HttpEntity entity = prepareEntity(dataControllerRequest, configurations, strDocument, filesToUpload, headerMap);

		if (entity != null) {
			httpEntityEnclosingRequestBase.setEntity(entity);
		}
		return httpEntityEnclosingRequestBase;
	}

	private void executeHttpMethodAndGetResponse(DataControllerRequest dataControllerRequest,
												 DataControllerResponse dataControllerResponse,
												 Map<String, Object> configurations,
												 Map<String, String> headerMap,
												 HttpRequestBase httpRequestBase) throws ConnectorException {
		String serviceId = dataControllerRequest.getParameter("serviceID");
		try {
			populateHeaders(httpRequestBase, dataControllerRequest, headerMap);
			// The encoding comes from the responseEncoding configuration, passed through
			// EncodeUtils.getEncodingOrDefault.
			String requestEncoding = EncodeUtils.getEncodingOrDefault(configurations.get("responseEncoding"));

			ConnectorUtils.executeHttpMethod(httpRequestBase, configurations, dataControllerRequest,
					dataControllerResponse, requestEncoding, eventNotifier);
			// Status mapping reads the status code from the response after the call has returned.
			processStatusCodes(dataControllerRequest, dataControllerResponse, serviceId, configurations);
		} catch (IOException ex) {
			String errorMessage = "IOException occurred for service " + serviceId + " while obtaining response: "
					+ ex.getMessage();
			MaskUtils.maskTrace(errorMessage, ex);
			throw new ConnectorException("DefaultDataProvider", "9001", errorMessage);
		} catch (ConnectorException ex) {
			throw ex;
		} catch (Exception ex) {
			MaskUtils.maskTrace(ex.getMessage(), ex);
			throw new ConnectorException("DefaultDataProvider", "9001", ex.getMessage());
		} finally {
			// Releasing in finally frees the connection whether the call succeeded, failed, or
			// threw while mapping the status.
			if (null != httpRequestBase) {
				httpRequestBase.releaseConnection();
			}
		}
	}

	private void processStatusCodes(DataControllerRequest request, DataControllerResponse response, String serviceId,
			Map<String, Object> configurations) throws ConnectorException {
		// A missing isResPassThru key counts as false; pass-through responses get no opstatus
		// here.
		boolean isResPassThru = Boolean.parseBoolean(
				configurations.get("isResPassThru") != null ? configurations.get("isResPassThru").toString() : "false");
		// Further processing for non-pass-through responses only
		if (!isResPassThru) {
			int statuscode = response.getStatusCode();
			// Codes 200–206, 500–511, 598 and 599 all set opstatus 0; any other code, e.g. 404 or
			// 302, sets 8009.
			switch (statuscode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 500:
				case 501:
				case 502:
				case 503:
				case 504:
				case 505:
				case 506:
				case 507:
				case 508:
				case 509:
				case 510:
				case 511:
				case 598:
				case 599:
					request.setAttribute("opstatus", "0");
					break;
				default:
					request.setAttribute("opstatus", "8009");
					// A non-zero opstatus with a blank body throws with the status code; when
					// there is a body, it is kept and errmsg describes the failure instead.
					if (StringUtils.isBlank(response.getResponse())) {
						throw new ConnectorException("DefaultDataProvider", "8009",
								statuscode, "Request unsuccessful for service " + serviceId + ", server responded with status code " + statuscode);
					}
					request.setAttribute("errmsg", "Request unsuccessful for service " + serviceId + ", server responded with status code " + statuscode);
					break;
			}
		}
	}

	private void populateHeaders(HttpUriRequest httpRequestBase, DataControllerRequest dcRequest, Map<String, String> headerMap) {
		for (String headerName : headerMap.keySet()) {
			// When sessions are distributed, the Cookie entry is not copied as a header; the whole
			// map is handed to CookieUtils.checkCookiesInRequest instead.
			if (CacheUtils.isSesionDistributed() && "Cookie".equals(headerName)) {
				LOGGER.debug("Session is distributed");
				CookieUtils.checkCookiesInRequest(dcRequest, headerMap);
				continue;
			}

			String headerValue = headerMap.get(headerName);
			// CR and LF become spaces so one value cannot break into extra header lines, e.g.
			// "a\r\nb" becomes "a  b".
			headerValue = StringUtils.isNotBlank(headerValue) ? headerValue.replace('\r', ' ').replace('\n', ' ') : headerValue;

			// Skip adding content type header if set as NULL by user
			if ("content-type".equalsIgnoreCase(headerName)
					&& (StringUtils.isBlank(headerValue) || "NULL".equalsIgnoreCase(headerValue))) {
				continue;
			}

			httpRequestBase.addHeader(headerName, headerValue);
		}

		// Runs after all headers have been added, so it sees any Content-Type taken from the
		// header map.
		MiddlewareUtils.removeContentTypeHeaderForGetIfRequested(httpRequestBase, dcRequest);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private HttpEntity buildMessageEntity(DataControllerRequest request, String strDocument,
			Map<String, Object> configurations, Map<String, String> headerMap)
			throws ConnectorException {
		List<NameValuePair> parameters;
		HttpEntity entity = null;
		String requestEncoding = EncodeUtils.getEncodingOrDefault(configurations.get("responseEncoding"));
		// The isReqPassThru key must be present, since its value is dereferenced without a null
		// check.
		boolean isReqPassThru = Boolean
				.parseBoolean(configurations.get("isReqPassThru").toString());
		if (!isReqPassThru) {
			// text/xml is passed as the fallback content type for the header map lookup.
			String strContentType = MiddlewareUtils.getContentType(headerMap, "text/xml");
			if (StringUtils.isNotBlank(strDocument)) {
				int eqCharIndex = strDocument.indexOf("=");
				int angleCharIndex = strDocument.indexOf("<");
				// The document is sent as a form when an '=' appears before any '<' and the
				// content type is not exactly application/json; "a=1&b=<x>" is a form (= at 1, <
				// at 6), while "<r a='1'/>" is sent as text.
				if (eqCharIndex != -1 && (eqCharIndex < angleCharIndex || angleCharIndex == -1)
						&& !"application/json".equals(strContentType)) {

				    String paramDelimiter = StringUtils.isEmpty(request.getParameter("paramdelimiter")) ? "&"
					    : request.getParameter("paramdelimiter");

					// Commons-lang split treats every character of the delimiter as a separator
					// and drops empty tokens, so "a=1&&b=2" yields two pairs.
					String[] nameValuePairs = StringUtils.split(strDocument, paramDelimiter);

					if (nameValuePairs != null && nameValuePairs.length > 0) {
						parameters = new ArrayList<>(nameValuePairs.length);
						for (int i = 0; i < nameValuePairs.length; i++) {
							// Splitting at the first '=' keeps any later ones in the value, so
							// "k=a=b" gives name k and value a=b; tokens without '=' are dropped.
							int firstEquals = nameValuePairs[i].indexOf("=");
							if (firstEquals != -1) {
								String name = nameValuePairs[i].substring(0, firstEquals);
								String value = nameValuePairs[i].substring(firstEquals + 1) ;
								MaskUtils.logDebugWithMasking("Post param value",name, value);
								parameters.add(new BasicNameValuePair(name, value));
							}
						}
						try {
							// UrlEncodedFormEntity percent-encodes names and values in the request
							// encoding; an unsupported encoding becomes ConnectorException 9001.
							entity = new UrlEncodedFormEntity(parameters, requestEncoding);
						} catch (UnsupportedEncodingException ex) {
							MaskUtils.maskTrace(ex.getMessage(), ex);
							throw new ConnectorException("DefaultDataProvider", "9001", ex.getMessage());
						}
					}
				} else {						
					StringEntity strEntity = new StringEntity(strDocument,
							Charset.forName(requestEncoding));

					// The charset is appended only when missing, e.g. text/xml with UTF-8 becomes
					// "text/xml; charset=UTF-8".
					if (!strContentType.contains("charset")) {
						strContentType = strContentType + "; charset=" + requestEncoding;
					}

					strEntity.setContentType(strContentType);

					entity = strEntity;
				}
			}
		} else {
			// Pass-through streams the stored passThruHttpEntity attribute and ignores the
			// document; length -1 marks the size as unknown.
			entity = new InputStreamEntity(
					(InputStream) request.getAttribute("passThruHttpEntity"), -1);
		}
		return entity;
	}

	private HttpEntity prepareEntity(DataControllerRequest request, Map<String, Object> configurations,
									 String strDocument, List<File> filesToUpload, Map<String, String> headerMap) throws ConnectorException {
		// Any file switches the body to multipart, with each part named after its file, and the
		// document is then not sent; filesToUpload must be non-null.
		if (filesToUpload.size() > 0) {
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			for (File file : filesToUpload) {
				FileBody f = new FileBody(file);
				multipartEntityBuilder.addPart(file.getName(), f);
			}
			return multipartEntityBuilder.build();
		} else {
			return buildMessageEntity(request, strDocument, configurations, headerMap);
		}
	}
}
