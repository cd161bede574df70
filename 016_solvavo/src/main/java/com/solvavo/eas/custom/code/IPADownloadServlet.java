/*
 * Serves downloads addressed by an encrypted token in the URL path. doGet cuts the token out of
 * the URI and decrypts it only to check its prefix and suffix. It then looks up the
 * still-encrypted token in the result cache, falling back to a stored cache record that is
 * honoured only while younger than five minutes. For ".plist" URLs the cached text is written out
 * as it is. Otherwise the value is split into download details that drive an integration service
 * call, whose streamed result is copied to the response. Failures end as 400, 404 or 500 statuses.
 */
package com.solvavo.eas.custom.code;

import com.solvavo.eas.custom.code.utils.EasUtils;
import com.solvavo.eas.custom.code.utils.EncryptDecryptUtils;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.ServiceRequest;
import com.solvavo.middleware.api.ServiceRequestBuilder;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.ServicesManagerHelper;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.servlet.IntegrationCustomServlet;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

@IntegrationCustomServlet(urlPatterns = {"/kony/system/file/download/"})
public class IPADownloadServlet extends HttpServlet {
	private static final long serialVersionUID = 5634477286358621684L;
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// 300000 ms is five minutes; getCacheValueFromStorage subtracts it from the current time to
	// get the oldest creation time it accepts.
	private static final int cacheExpiryDurationInMillis = 300000;
	private static final Logger LOGGER = LogManager.getLogger(IPADownloadServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		try (ServletOutputStream outputStream = response.getOutputStream()) {
			ServicesManager servicesManager = ServicesManagerHelper.getServicesManager(req);
			String url = req.getRequestURI();
			String servletPathLastParam = "download/";
			int keyStartIndex = url.indexOf(servletPathLastParam);
			int keyEndIndex = url.lastIndexOf("/");
			// Example: ".../download/abc123/app.plist" yields "abc123", the text between
			// "download/" and the last slash. For ".../download/abc123" the last slash comes
			// before the start index, so substring throws and the outer catch sets 500.
			String cacheToken = url.substring(keyStartIndex + servletPathLastParam.length(), keyEndIndex);
			
			String decryptedCacheKey = EncryptDecryptUtils.decrypt(cacheToken);
			if (isValidCacheKey(decryptedCacheKey)) {
				// The lookup uses the encrypted token, not the decrypted key; decryption serves
				// only to validate it.
				String cacheValue = getCacheValue(cacheToken, servicesManager);
				if (url.endsWith(".plist")) {
					// An empty cache value still gets written, giving an empty body with the
					// default status.
					IOUtils.copy(IOUtils.toInputStream(cacheValue), outputStream);
				} else {
					// Cached value holds '#' separated download details; index 0 is not used here.
					String[] details = cacheValue.split("#");
					// At least 9 elements are needed because indexes 1 to 8 are read; an empty
					// cache value splits to one element and gets 400.
					if (details == null || details.length <= 8) {
						LOGGER.debug("Decrypted value is not a valid one, decrypted value : {}", cacheToken);
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
					String serviceName = details[1];
					String version = details[2];
					String objectId = details[3];
					String operationId = details[4];
					String binaryId = details[5];
					String securityKey = details[6];
					String fileNamespace = details[7];
					String platform = details[8];
					LOGGER.error("input details : serviceName={}, operationName={}, binaryId={}", serviceName, objectId,
							binaryId);

					// Service, object, operation and version from the cached details select which
					// integration operation is called.
					OperationDataBuilder operationDataBuilder = servicesManager.getOperationDataBuilder();
					operationDataBuilder.withServiceId(serviceName);
					operationDataBuilder.withObjectId(objectId);
					operationDataBuilder.withOperationId(operationId);
					operationDataBuilder.withVersion(version);

					OperationData operationData = operationDataBuilder.build();

					LOGGER.debug("Invoking Underlying integration service");

					ServiceRequestBuilder requestBuilder = servicesManager.getRequestBuilder(operationData);
					Map<String, Object> queryParamsMap = new HashMap<>();
					Map<String, Object> inputMap = new HashMap<>();
					inputMap.put(EasConstants.FILE_ID, binaryId);
					inputMap.put(EasConstants.SECURITY_KEY, securityKey);
					inputMap.put(EasConstants.FILE_NAMESPACE, fileNamespace);
					inputMap.put("type", "file");
					// File id, security key and namespace are sent as query parameters nested
					// under the "queryparams" attribute.
					queryParamsMap.put("queryparams", inputMap);
					requestBuilder.withAttributes(queryParamsMap);

					ServiceRequest serviceRequest = requestBuilder.build();

					// Runs with the backend result. Only an InputStream stored under
					// "chunkedresults_json" is streamed to the client; any other value gives 500,
					// and a missing one gives 404.
					BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer = (dcReq, resp) -> {
						try {
							Object responseObject = resp.getAttribute("chunkedresults_json");
							if (responseObject != null) {
								if (responseObject instanceof InputStream) {
									LOGGER.debug("Writing middleware stream to response");
									// Backend headers are copied first so the android content type
									// set after them replaces a same-named header. All headers
									// precede the copy because headers set after the response is
									// committed are not sent.
									resp.getDeviceHeaders()
											.forEach((headerKey, headerValue) -> response.setHeader(headerKey,
													headerValue));
									if ("android".equals(platform)) {
										response.setHeader("Content-type",
												"application/vnd.android.package-archive");
									}
									IOUtils.copy((InputStream) responseObject, outputStream);
								} else {
									LOGGER.debug("Server not responded back with file stream {}",
											responseObject.toString());
									response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								}
							} else {
								LOGGER.error("Response from backend was null for IPAID={}", binaryId);
								response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							}
						} catch (IOException ioException) {
							LOGGER.error("Error occured while writing atream to response", ioException);
							response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
					};

					serviceRequest.invokeService(responseConsumer);
				}
			} else {
				LOGGER.debug("Decrypted value is not a valid one, decrypted value : {}", cacheToken);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		} catch (Throwable exception) {
			LOGGER.error("Internal error occurred ", exception);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	
	// Tries the result cache first and falls back to the stored record only when the cache returns
	// null; returns "" when neither has a value.
	private String getCacheValue(String cacheKey, ServicesManager servicesManager) throws MiddlewareException, ParseException {
		Object cacheValue = servicesManager.getResultCache().retrieveFromCache(cacheKey);
		EasUtils.deleteCacheValueFromCacheHandler(servicesManager);
		if (cacheValue == null) {
			cacheValue = getCacheValueFromStorage(cacheKey, servicesManager);
		}

		return cacheValue != null ? cacheValue.toString() : "";
	}
	
	private String getCacheValueFromStorage(String cacheKey, ServicesManager servicesManager)
			throws MiddlewareException, JSONException, ParseException {
		// Doubles single quotes so the token stays inside the quoted literal, e.g. token abc'd
		// gives cache_key eq 'abc''d'.
		String filter = new StringBuilder(EasConstants.CACHE_KEY).append(" eq '").append(cacheKey.replace("'", "''"))
				.append("'").toString();
		JSONObject cacheHandlerResponse = EasUtils.getCacheValueFromCacheHandler(servicesManager, filter,
				OperationEnum.get.name());
		LOGGER.debug("Value from cache handler {}", cacheHandlerResponse);
		// Uses only the first record of the cachehandler array; an empty array makes get(0) throw
		// JSONException, which reaches doGet's catch.
		JSONObject cacheValueJson = (JSONObject) cacheHandlerResponse.getJSONArray(EasConstants.CACHE_HANDLER).get(0);

		// Stored values older than the expiry window are ignored.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		Date currentTime = new Date(System.currentTimeMillis() - cacheExpiryDurationInMillis);
		// Formatting and reparsing drops the milliseconds, so the cutoff has the same seconds
		// precision as the stored timestamp.
		String curTime = dateFormat.format(currentTime);
		currentTime = dateFormat.parse(curTime);
		// CreatedDateTime must match yyyy-MM-dd HH:mm:ss, read in the default time zone, or parse
		// throws ParseException.
		Date createdTime = dateFormat.parse(cacheValueJson.get(EasConstants.CREATED_DATE_TIME).toString());
		Object cacheValue = null;
		// Example: at 12:10:00 the cutoff is 12:05:00; a record created at 12:06:00 is returned,
		// while one created at exactly 12:05:00 is not and gives "".
		if (createdTime.after(currentTime)) {
			cacheValue = cacheValueJson.get(EasConstants.CACHE_VALUE);
		}
		return cacheValue != null ? cacheValue.toString() : "";
	}

	// Both checks use the same "cachekey" string; StringUtils returns false for a null decrypted
	// key, so it is rejected with 400.
	private boolean isValidCacheKey(String decryptedKey) {
		return StringUtils.startsWith(decryptedKey, EasConstants.CACHEKEY_PREFIX)
				&& StringUtils.endsWith(decryptedKey, EasConstants.CACHEKEY_SUFFIX);
	}
}
