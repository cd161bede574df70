/*
 * Sends one backend HTTP request built from a message, a header map, optional files and a config
 * map, and records its outcome on the controller request. execute first rewrites the URL's query
 * string, then lets an application's custom request provider rewrite the message and URL or stop
 * the call. It then picks the HTTP method, builds the body and hands the request to
 * ConnectorUtils.executeHttpMethod. Afterwards the response status code is mapped to an "opstatus"
 * attribute. The tracing span and the HTTP connection are both released in finally blocks, so they
 * are freed on failure too.
 */
package com.solvavo.middleware.dataprovider;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.api.processor.ContentHandler;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.impl.ContentHandlerImpl;
import com.solvavo.middleware.api.processor.impl.Headers;
import com.solvavo.middleware.api.processor.impl.HeadersHandlerImpl;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.CustomBackendRequestProvider;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.common.HttpMethods;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.CookieUtils;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.temenos.tracer.TemnSpan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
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

public class DefaultDataProvider implements DataProvider {
	private static final Logger LOGGER = Logger.getLogger(DefaultDataProvider.class);
	
	/**
	 * These 5xx codes, together with the HttpStatus constants, make up the list in
	 * processStatusCodes that is given opstatus "0".
	 */
	private static final int HTTP_STATUS_CODE_506 = 506;
	private static final int HTTP_STATUS_CODE_508 = 508;
	private static final int HTTP_STATUS_CODE_509 = 509;
	private static final int HTTP_STATUS_CODE_510 = 510;
	private static final int HTTP_STATUS_CODE_511 = 511;
	private static final int HTTP_STATUS_CODE_598 = 598;
	private static final int HTTP_STATUS_CODE_599 = 599;

	/**
	 * Passed to ConnectorUtils.executeHttpMethod on every request this provider sends.
	 */
	private final DataAdapterEventNotifier eventNotifier;

	public DefaultDataProvider(DataAdapterEventNotifier eventNotifier) {
		this.eventNotifier = eventNotifier;
	}

	@Override
	public void execute(String urlString, DataControllerRequest request, DataControllerResponse response, String message,
			Map<String, String> headerMap, List<File> filesToUpload, Map<String, Object> configMap)
			throws ConnectorException {
		// The span is stopped in the finally block below, so it also closes on an exception or on
		// the early return.
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "execute");

		try {

			// The query string is updated before the custom provider runs, so that provider sees
			// the rewritten URL.
			urlString = ConnectorUtils.updateQueryString(urlString, request, configMap);
			LOGGER.D().debugLog(Logger.T , "URL string : {}", urlString); 

			CustomBackendRequestProvider customBackendRequestProvider = getUserDataProvider(request);

			if (customBackendRequestProvider != null) {

				// Only the content and the backend URL are read back from these handlers after the
				// provider runs.
				HeadersHandler headersHandler = new HeadersHandlerImpl(new Headers(headerMap));
				ContentHandler contentHandler = new ContentHandlerImpl(message, urlString);

				boolean isMessageProcessed = executeRequestMessageProvider(request, headersHandler, contentHandler,
						customBackendRequestProvider);

				// A false result from the custom provider ends execute here, so no backend request
				// is sent and the status is never checked.
				if (!isMessageProcessed) {
					return;
				}

				message = contentHandler.getContent();
				urlString = contentHandler.getBackendURL();
			}

			// With no "http.method" in configMap, the method follows the message: a blank message
			// gives GET, and a message such as "a=1" gives POST.
			String httpMethodStr = (String) configMap.get("http.method");
			HttpMethods httpMethod;
			if (StringUtils.isBlank(httpMethodStr)) {
				httpMethod = StringUtils.isBlank(message) ? HttpMethods.GET : HttpMethods.POST;
			} else {
				httpMethod = HttpMethods.getHttpMethod(httpMethodStr);
			}

			HttpRequestBase httpRequest = httpMethod.getHttpRequest(urlString);

			// The cast requires that every method reporting entity support builds an
			// entity-enclosing request; methods without entity support are sent with no body.
			if (httpMethod.isEntitySupported()) {
				httpRequest = prepareHttpMethodWithEntity(request,
						(HttpEntityEnclosingRequestBase) httpRequest, configMap, message, filesToUpload, headerMap);
			}

			executeHttpMethodAndGetResponse(request, response, configMap, headerMap, httpRequest);

		} finally {
			Tracer.stopSpan(span);
		}

	}

	private HttpEntityEnclosingRequestBase prepareHttpMethodWithEntity(final DataControllerRequest dataControllerRequest,
			final HttpEntityEnclosingRequestBase enclosingRequestBase, final Map<String, Object> configMap,
			final String message, final List<File> filesToUpload, final Map<String, String> headerMap)
			throws ConnectorException {

		HttpEntity entity = prepareEntity(dataControllerRequest, configMap, message, filesToUpload, headerMap);
		// A null entity, for example from a blank message that is not a pass-through request,
		// leaves the request with no body.
		if (entity != null) {
			enclosingRequestBase.setEntity(entity);
		}

		return enclosingRequestBase;
	}

	private void executeHttpMethodAndGetResponse(final DataControllerRequest dataControllerRequest,
			final DataControllerResponse dataControllerResponse, final Map<String, Object> configMap,
			final Map<String, String> headerMap, final HttpRequestBase httpRequestBase) throws ConnectorException {

		// The service ID is read only so it can be named in error messages and in the status-code
		// mismatch.
		String serviceId = dataControllerRequest.getParameter("serviceID");

		try {

			populateHeaders(httpRequestBase, dataControllerRequest, headerMap);

			// The "responseEncoding" entry sets the encoding passed for the exchange;
			// buildMessageEntity uses the same key for the request body.
			String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
			ConnectorUtils.executeHttpMethod(httpRequestBase, configMap, dataControllerRequest, dataControllerResponse,
					requestEncoding, eventNotifier);

			// The status code is checked only after executeHttpMethod returns without throwing.
			processStatusCodes(dataControllerRequest, dataControllerResponse, serviceId, configMap);

		} catch (IOException ex) {
			String errorMessage = "IOException occurred for service " + serviceId + " while obtaining response: "
					+ ex.getMessage();
			throw new ConnectorException(DefaultDataProvider.class.getSimpleName(), ex,
					Opstatus.CONNECTOR_DATA_PROVIDER_ERROR, errorMessage);
		} catch (ConnectorException ex) {
			// A ConnectorException is rethrown as it is, so the generic catch below does not wrap
			// it a second time.
			throw ex;
		} catch (Exception ex) {
			throw new ConnectorException(DefaultDataProvider.class.getSimpleName(), ex,
					Opstatus.CONNECTOR_DATA_PROVIDER_ERROR, ex.getMessage());
		} finally {
			if (httpRequestBase != null) {
				// Releasing the connection in finally frees it even when executing or checking the
				// status throws.
				httpRequestBase.releaseConnection();
			}
		}
	}

	private void processStatusCodes(DataControllerRequest request, DataControllerResponse response, String serviceId,
			Map<String, Object> configMap) throws ConnectorException {

		// The flag is read through toString(), so either a Boolean or the string "true" turns
		// status checking off.
		boolean isResPassThru = Boolean
				.parseBoolean(configMap.get("isResPassThru") != null ? configMap.get("isResPassThru").toString()
						: "false");

		if (!isResPassThru) {
			int statusCode = response.getStatusCode();

			// Listed 2xx codes and listed 5xx codes fall through to opstatus "0", so a 503 is not
			// treated as a failure here. Any code not listed, including 207, 3xx and 4xx, goes to
			// default.
			switch (statusCode) {

			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
			case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
			case HttpStatus.SC_NO_CONTENT:
			case HttpStatus.SC_RESET_CONTENT:
			case HttpStatus.SC_PARTIAL_CONTENT:

			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			case HttpStatus.SC_NOT_IMPLEMENTED:
			case HttpStatus.SC_BAD_GATEWAY:
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
			case HttpStatus.SC_GATEWAY_TIMEOUT:
			case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED:
			case HTTP_STATUS_CODE_506:
			case HttpStatus.SC_INSUFFICIENT_STORAGE:
			case HTTP_STATUS_CODE_508:
			case HTTP_STATUS_CODE_509:
			case HTTP_STATUS_CODE_510:
			case HTTP_STATUS_CODE_511:
			case HTTP_STATUS_CODE_598:
			case HTTP_STATUS_CODE_599:
				request.setAttribute("opstatus", "0");

				break;

			default:
				// For example, a 404 with body "not found" gets opstatus "8009" and an errmsg, and
				// processing carries on. A 404 with a blank body throws instead.
				request.setAttribute("opstatus", "8009");

				if (StringUtils.isBlank(response.getResponse())) {
					throw new ConnectorException(DefaultDataProvider.class.getSimpleName(), statusCode,
							Opstatus.CONNECTOR_BACKEND_HTTP_CODE_MISMATCH, serviceId, statusCode);
				}

				request.setAttribute("errmsg",
						Opstatus.CONNECTOR_BACKEND_HTTP_CODE_MISMATCH.getMessage(serviceId,statusCode));

				break;
			}
		}
	}

	/**
	 * Populate the headers to the HTTP Method
	 */
	private void populateHeaders(final HttpUriRequest request, final DataControllerRequest dcRequest,
			final Map<String, String> headerMap) {
		// Under a distributed session, the "Cookie" entry is not added as a header here. Instead
		// it is passed, together with the whole headerMap, to CookieUtils.checkCookiesInRequest.
		for (String key : headerMap.keySet()) {
			if (CacheUtils.isSesionDistributed() && "Cookie".equals(key)) {
				LOGGER.D().debugLog(Logger.T , "Session is distributed");
				CookieUtils.checkCookiesInRequest(dcRequest, headerMap);
			} else {
                String headerValue = headerMap.get(key);
                // Replacing CR and LF with spaces keeps each value on one header line; for
                // example, "a\r\nb" becomes "a  b".
                headerValue = StringUtils.isNotBlank(headerValue) ? headerValue.replace('\r', ' ').replace('\n', ' ') : headerValue;
                // A content-type that is blank or the literal "NULL" (in any case) is left out
                // rather than sent.
                if( "content-type".equalsIgnoreCase(key) && ( StringUtils.isBlank(headerValue) || "NULL".equalsIgnoreCase(headerValue) ) ) {
					continue;
                }
				request.addHeader(key, headerValue);
			}
		}
		// Runs after every header has been added, so it sees the full header set of the request.
		MiddlewareUtils.removeContentTypeHeaderForGetIfRequested(request, dcRequest);
	}

	/**
	 * Builds the entity for the HTTP Request using message
	 */
	private HttpEntity buildMessageEntity(final DataControllerRequest request, final String message,
			final Map<String, Object> configMap, final Map<String, String> headerMap) throws ConnectorException {
		// The result stays null when the request is not a pass-through and the message is blank.
		HttpEntity entity = null;
		String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
		// A configMap without "isReqPassThru" is read as false.
		boolean isReqPassThru = Boolean.parseBoolean(configMap.getOrDefault("isReqPassThru", "false").toString());

		if (!isReqPassThru) {
			// "text/xml" is passed as the fallback content type.
			String contentType = ConfigMapUtils.getContentType(headerMap, "text/xml");

			if (StringUtils.isNotBlank(message)) {
				int eqIdx = message.indexOf("=");
				int lsIdx = message.indexOf("<");

				// The message is sent as a form when it has an '=' before any '<' and the content
				// type is not JSON. For example, "a=1&b=2" becomes a form, while "<x a=\"1\"/>"
				// has '<' at index 0 and '=' at index 5, so it is sent as a string.
				if (eqIdx != -1 && (eqIdx < lsIdx || lsIdx == -1)
						&& !contentType.contains("application/json")) {


					// The "paramdelimiter" request parameter overrides the default "&".
					String paramDelimiter = StringUtils.isEmpty(request.getParameter("paramdelimiter")) ? "&"
							: request.getParameter("paramdelimiter");

					// StringUtils.split treats the delimiter as a set of characters and drops
					// empty tokens, so "a=1&&b=2" gives ["a=1", "b=2"].
					String[] nameValues = StringUtils.split(message, paramDelimiter);

					if (nameValues != null && nameValues.length > 0) {
						List<NameValuePair> parameters = new ArrayList<>(nameValues.length);

						for (int idx = 0; idx < nameValues.length; idx++) {
							// Only the first '=' splits a token, so "k=a=b" gives name "k" and
							// value "a=b". A token with no '=' is dropped.
							int firstEqualIdx = nameValues[idx].indexOf("=");
							if (firstEqualIdx != -1) {
								String name = nameValues[idx].substring(0, firstEqualIdx);
								String value = nameValues[idx].substring(firstEqualIdx + 1);

								MaskUtils.logDebugWithMasking("Post param value", name, value);
								parameters.add(new BasicNameValuePair(name, value));
							}
						}

						try {
							// The name-value pairs are URL-encoded with requestEncoding; an
							// encoding name that is not supported raises a ConnectorException.
							entity = new UrlEncodedFormEntity(parameters, requestEncoding);
						} catch (UnsupportedEncodingException ex) {
							throw new ConnectorException(DefaultDataProvider.class.getSimpleName(), ex,
									Opstatus.CONNECTOR_DATA_PROVIDER_ERROR, ex.getMessage());
						}
					}
				} else {
					StringEntity stringEntity = new StringEntity(message, Charset.forName(requestEncoding)); //NOSONAR
					// When the content type has no charset, one is appended; for example,
					// "text/xml" with UTF-8 becomes "text/xml; charset=UTF-8".
					if (!contentType.contains("charset")) {
						contentType += "; charset=" + requestEncoding;
					}
					stringEntity.setContentType(contentType);
					entity = stringEntity;
				}
			}
		} else {
			// For a pass-through request, the body is streamed from the "passThruHttpEntity"
			// request attribute, and -1 marks its length as unknown.
			entity = new InputStreamEntity((InputStream) request.getAttribute("passThruHttpEntity"), -1L);
		}

		return entity;
	}

	/**
	 * Attaches the files to upload (if any) as a multipart request body,
	 * otherwise builds the body from the message
	 */
	private HttpEntity prepareEntity(final DataControllerRequest request, final Map<String, Object> configMap,
			final String message, final List<File> filesToUpload, final Map<String, String> headerMap) throws ConnectorException {
		HttpEntity entity = null;

		// filesToUpload must not be null. When it holds any file, the message is ignored and each
		// file becomes a multipart part named after the file.
		if (filesToUpload.size() > 0) {
			MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
			multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			for (File file : filesToUpload) {
				FileBody fileBody = new FileBody(file);
				multipartBuilder.addPart(file.getName(), fileBody);
			}

			entity = multipartBuilder.build();
		} else {
			entity = buildMessageEntity(request, message, configMap, headerMap);
		}
		return entity;
	}

	/**
	 * Method to return CustomBackendRequestProvider
	 */
	private CustomBackendRequestProvider getUserDataProvider(DataControllerRequest request) {
		// Returns null when the request carries no application metadata, and execute then skips
		// custom processing.
		ApplicationMetadata appMetadata = ObjectServiceUtil.getApplicationMetadataFromDataControllerRequest(request);
		return appMetadata != null ? appMetadata.getCustomDataProvider() : null;
	}

	/**
	 * This method is responsible for (if present), executes the user defined
	 * requestMessageProvider for pre-processing request.
	 */
	private boolean executeRequestMessageProvider(DataControllerRequest request, HeadersHandler headersHandler,
			ContentHandler contentHandler, CustomBackendRequestProvider requestMessageProvider)
			throws ConnectorException {

		try {
			// The boolean result decides whether execute goes on to send the request. Any
			// exception from the custom code is wrapped as CONNECTOR_CUSTOM_CODE_ERROR.
			return requestMessageProvider.execute(headersHandler, contentHandler, request.getServicesManager());
		} catch (Exception ex) {
			throw new ConnectorException(DefaultDataProvider.class.getSimpleName(), ex,
					Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, ex.getMessage());
		}
	}
}
