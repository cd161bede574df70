package com.solvavo.middleware.appservices.servlet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.objservices.runtime.request.cache.UploadCache;
import com.solvavo.middleware.objservices.runtime.request.cache.UploadCacheService;
import com.solvavo.middleware.request.builder.ObjectServiceRequestData;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends {@link ObjectRequestExecutor} by caching responses keyed by the
 * X-Kony-RequestCacheId request header
 */
public class CachedObjectRequestExecutor extends ObjectRequestExecutor {
	private static final Logger LOGGER = Logger.getLogger(CachedObjectRequestExecutor.class);
	/**
	 * Single shared instance; the private constructor prevents others.
	 */
	private static final CachedObjectRequestExecutor CACHED_REQUEST_EXECUTOR = new CachedObjectRequestExecutor();
    private static final CachedObjectRequestExecAsyncHandler CACHED_OBJECT_REQUEST_ASYNC_HANDLER = new CachedObjectRequestExecAsyncHandler();
	public static final String UPLOAD_CACHE_HASH = "uploadCacheHash";
    public static final String UC_FIRST_REQUEST_HIT_TIME = "uc_firstRequestHitTime";
    /**
     * Set for the calling thread before super.executeRequest and read back in getContext. That is
     * how the first hit time reaches the async context.
     */
    private final ThreadLocal<Object> firstHitTimeCtxt = new ThreadLocal<>();

	/**
	 * Both values are milliseconds. The defaults are 30000 (30 s) for the wait and 1800000 (30
	 * min) for the resubmit window.
	 */
	private static final String UPLOAD_RESPONSE_WAIT_TIME = "upload.responseWaitTime";
	private static final String UPLOAD_REQUEST_RESUBMIT_TIME = "upload.requestResubmitTime";


	private CachedObjectRequestExecutor() {
		// singleton pattern implementation
	}

	public static CachedObjectRequestExecutor getInstance() {
		return CACHED_REQUEST_EXECUTOR;
	}
	
	public Object getFirstHitTimeCtxt() {
		return firstHitTimeCtxt.get();
	}

	public void setFirstHitTimeCtxt(Object contextObj) {
		this.firstHitTimeCtxt.set(contextObj);
	}

	@Override
	public void executeRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		HttpServletRequest requestWrapper = req;
		try {
			LOGGER.D().debugLog(Logger.T,"CachedObjectRequestExecutor: In executeRequest()");
			// The client sends the same id on retries, so retries share one cache record.
			String uploadChecksum = req.getHeader("X-Kony-RequestCacheId");

			// Blank or missing ids are rejected before any cache access. The exception ends up as
			// ServletException(DataAccessException).
			validateUploadChecksum(uploadChecksum);
			// Stored on the request data so getContext can copy it into the async context. The
			// "requestdata" attribute must already hold ObjectServiceRequestData.
			getRequestData(requestWrapper).setUploadChecksum(uploadChecksum);
			// fetch object service adapter response from db
			UploadCacheService uploadCacheService = getUploadCacheServiceImpl(req);
			UploadCache uploadCacheObj = uploadCacheService.getResponseFromCache(uploadChecksum);

			// First time this id is seen.
			if (uploadCacheObj == null) {
				LOGGER.D().debugLog(Logger.T, "uploadcacheobject is not found in database for the given uploadcache key");
				// insert the entry to request cache and proceed to
				// process request
				setContextAndInsertToRequestCache(uploadChecksum, uploadCacheService);
				super.executeRequest(requestWrapper, resp);
			} else {

				// The earlier run failed. The record is reset to pending while keeping the
				// original first hit time, so the resubmit window still counts from the first
				// request.
				if (uploadCacheObj.isErrorResponse()) {
					LOGGER.D().debugLog(Logger.T, "uploadcacheobject contains error response");

					setFirstHitTimeCtxt(uploadCacheObj.getFirstRequestHitTime());
					// reset the request cache by updating response as null
					resetCacheOnException(uploadChecksum, uploadCacheService, uploadCacheObj.getFirstRequestHitTime());
					super.executeRequest(requestWrapper, resp);

				} else if (null != uploadCacheObj.getResponse()) {
					// This is the case where the request is completed and the entry is in
					// cache, so get response from cache and send as response
					LOGGER.D().debugLog(Logger.T, "response has been fetched from the database");
					setCharacterEncodingOnResponse(requestWrapper, resp);

					// Return the response from database without processing request
					MetricsUtils.addResponseInfoToMetricsBean(requestWrapper, System.currentTimeMillis(),JsonParser.parseString(uploadCacheObj.getResponse().toString()).getAsJsonObject(),0,"","");
					ObjectServiceUtil.addResponseToPayloadHandlerIfExists(requestWrapper, resp,
							uploadCacheObj.getResponse());
					logDeviceResponse(requestWrapper, uploadCacheObj);

				}else if (isMaxWaitTimeExceeded(uploadCacheObj)) {
					// we will have the control here if we are waiting for
					// the response and it exceeds the pre configured
					// resubmission time
					// delete the record from db and process request by inserting new entry
					deleteCacheOnMaxTimeExceeded(uploadChecksum, uploadCacheService, uploadCacheObj.getFirstRequestHitTime());
					setContextAndInsertToRequestCache(uploadChecksum, uploadCacheService);
					super.executeRequest(requestWrapper, resp);
				} else {
					LOGGER.D().debugLog(Logger.T, "waiting for the ongoing request with same cache id to be finished");
					// if record has been found from db, but response is null, we
					// sleep for a preconfigured time and then check the db
					// for the response once more
					sleepUntilResponseWaitTime();
					getResponseAfterSleep(requestWrapper, resp, uploadChecksum, uploadCacheService);
				}
			}
			LOGGER.D().debugLog(Logger.T, "Return response from CachedObjectRequestExecutor");
		} catch (DataAccessException dae) {
			throw new ServletException(dae);
		} catch (ObjectServicesException ose) {
			throw new ServletException( new DataAccessException(ose));
		} catch (Throwable t) {
			throw new ServletException(t);
		}
	}

	private void setContextAndInsertToRequestCache(String uploadChecksum, UploadCacheService uploadCacheService)
			throws MiddlewareException {

		// Must run before super.executeRequest so getContext sees it. The time stored by
		// insertRequestToCache comes from a separate clock read, so the two can differ by a few
		// milliseconds.
		setFirstHitTimeCtxt(System.currentTimeMillis());
		insertRequestToCache(uploadChecksum, uploadCacheService);
	}

	@Override
	protected Context getContext(RequestData reqData, ServletException exception[], final CountDownLatch latch) {
		final Context ctxt = super.getContext(reqData, exception, latch);
		// Replaces the handler so completion and failure are written to the upload cache.
		ctxt.put("handler", CACHED_OBJECT_REQUEST_ASYNC_HANDLER);
		ctxt.put(UPLOAD_CACHE_HASH, ((ObjectServiceRequestData) reqData).getUploadChecksum());
        ctxt.put(UC_FIRST_REQUEST_HIT_TIME, getFirstHitTimeCtxt());
		return ctxt;
	}

	/**
     * @param requestWrapper current request
	 * @return UploadCacheService implementation
	 */
	UploadCacheService getUploadCacheServiceImpl(HttpServletRequest requestWrapper) {
		return ObjectServiceUtil.getUploadCacheService(requestWrapper);
	}

    /**
	 * @param uc {@link UploadCache} object
	 * @return <code>true</code> ,if the max waiting time interval is exceeded,
	 *         otherwise <code>false</code>
	 */
	boolean isMaxWaitTimeExceeded(UploadCache uc) {
        // Strictly greater than the limit. The property is parsed on every call, and a non-numeric
        // value throws NumberFormatException.
        return (System.currentTimeMillis()-uc.getFirstRequestHitTime())>Long.parseLong(ConfigUtility.getProperty(UPLOAD_REQUEST_RESUBMIT_TIME, "1800000"));
    }

	/**
     * Inserts the request to cache with the given hash and the time when
     * this entry is created.
     *
	 * @param uploadChecksum
	 * @param uploadCacheService
	 *
     * @throws  MiddlewareException 
	 */
	private void insertRequestToCache(String uploadChecksum, UploadCacheService uploadCacheService)
			throws MiddlewareException {
		uploadCacheService.insertRequestToCache(uploadChecksum,
				System.currentTimeMillis());
	}

	/**
     * Validates presence of the upload cache request checksum to be not null
     * else {@link ObjectServicesException}
     *
	 * @param uploadChecksum
     * @throws ObjectServicesException if uploadChecksum found to be blank
	 */
	void validateUploadChecksum(String uploadChecksum) throws ObjectServicesException {
		if (StringUtils.isBlank(uploadChecksum)) {
			throw new ObjectServicesException(Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_REQUEST_HASH_NOT_FOUND);
		}
	}

	/**
	 * Sleeps for the configured response wait time.
	 *
	 * @throws InterruptedException
	 */
	void sleepUntilResponseWaitTime() throws InterruptedException {
		// Blocks the request thread for the whole wait; a non-numeric property throws
		// NumberFormatException.
		Thread.sleep(Long.parseLong(ConfigUtility.getProperty(UPLOAD_RESPONSE_WAIT_TIME,
				"30000")));
	}

	private void logDeviceResponse(HttpServletRequest requestWrapper, UploadCache uploadCacheObjAfterSleep) {
		MiddlewareUtils.logDeviceResponse(requestWrapper, uploadCacheObjAfterSleep.getResponse(), true);
	}

	/**
     * Once the preconfigured max time is exceeded, this will delete the record
     * of the cache from database, so that the same will be considered as new
     * insert again.
     *
	 * @param uploadChecksum
	 * @param uploadCacheService
     * @param firstHitTime
	 * @throws MiddlewareException 
	 */
	private void deleteCacheOnMaxTimeExceeded(String uploadChecksum, UploadCacheService uploadCacheService, long firstHitTime)
			throws MiddlewareException {
        uploadCacheService.deleteCacheOnMaxWaitTimeExceeded(uploadChecksum, firstHitTime);
	}


	/**
     * Once the backend exception is thrown, we will first update the record of
     * the cache from database with null response, so that the same record now
     * will be considered as new one insert again.
	 *
     * @param uploadChecksum
     * @param uploadCacheService
     * @param firstHitTime
     * @throws MiddlewareException 
     */
	private void resetCacheOnException(String uploadChecksum, UploadCacheService uploadCacheService, long firstHitTime)  throws MiddlewareException {
        // A null response with isException false turns the record back into a pending one.
        uploadCacheService.updateResponseToCache(uploadChecksum, null, false, firstHitTime);
	}

	/**
	 * Processes the response after waiting for preconfigured time in case we
	 * were able to find the record but no response was found.
	 * 
	 * This will try to get the response from the cache again. If response is
	 * not found even after the wait, we return the status as IN_PROGRESS to
	 * the client.
	 * 
	 * @param requestWrapper
	 * @param resp
	 * @param uploadChecksum
	 * @throws Exception
	 */
	private void getResponseAfterSleep(HttpServletRequest requestWrapper, HttpServletResponse resp,
			String uploadChecksum, UploadCacheService uploadCacheService) throws Exception, IOException {
		UploadCache uploadCacheObjAfterSleep = uploadCacheService.getResponseFromCache(uploadChecksum);

		setCharacterEncodingOnResponse(requestWrapper, resp);
		JsonObject response = new JsonObject();

		LOGGER.D().debugLog(Logger.T, "In CachedObjectRequestExecutor retreiving response after sleep");
		// The record vanished during the wait, for example when another retry deleted it after the
		// resubmit window.
		if (uploadCacheObjAfterSleep == null) {
			LOGGER.D().debugLog(Logger.T, "no record has been found from db after sleep");
			throw new DataAccessException(Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_REQUEST_REMOVED, uploadChecksum);
		} else {
			if (uploadCacheObjAfterSleep.isErrorResponse()) {
				LOGGER.D().debugLog(Logger.T, "error record has been found from db after sleep");
				throw new DataAccessException(Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_BACKEND_EXCEPTION,
						uploadCacheObjAfterSleep.getResponse());
			} else if (null != uploadCacheObjAfterSleep.getResponse()) {
				LOGGER.D().debugLog(Logger.T, "record found from db after sleep");
				// The cache holds the response as JSON text.
				response = JsonParser.parseString(uploadCacheObjAfterSleep.getResponse().toString()).getAsJsonObject();
				ObjectServiceUtil.addResponseToPayloadHandlerIfExists(requestWrapper, resp,
						uploadCacheObjAfterSleep.getResponse());
				logDeviceResponse(requestWrapper, uploadCacheObjAfterSleep);
			} else {
				// Still pending. The client gets the IN_PROGRESS opstatus with httpStatusCode 200
				// and can retry with the same id.
				JsonObject respJsonObj = new JsonObject();
				respJsonObj.addProperty("errmsg",
						Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_REQUEST_IN_PROGRESS.getMessage());

				respJsonObj.addProperty("opstatus",
						Opstatus.OBJECT_SERVICES_UPLOAD_CACHE_REQUEST_IN_PROGRESS.getCode());

				respJsonObj.addProperty("httpStatusCode", HttpServletResponse.SC_OK);
				response = respJsonObj;
				ObjectServiceUtil.addResponseToPayloadHandlerIfExists(requestWrapper, resp, respJsonObj);
				MiddlewareUtils.logDeviceResponse(requestWrapper, respJsonObj, true);
			}
		}
		// Metrics are recorded only when none of the branches threw.
		MetricsUtils.addResponseInfoToMetricsBean(requestWrapper, System.currentTimeMillis(), response,0,"","");
	}

	private void setCharacterEncodingOnResponse(HttpServletRequest requestWrapper, HttpServletResponse resp) {
		String characterEncoding = ObjectServiceUtil.getCharacterEncoding(requestWrapper);
		LOGGER.D().debugLog(Logger.T, "Setting the response encoding to :{}", characterEncoding);
		resp.setCharacterEncoding(characterEncoding);
	}

	private ObjectServiceRequestData getRequestData(HttpServletRequest requestWrapper) {
		return (ObjectServiceRequestData) requestWrapper
				.getAttribute("requestdata");
	}

}
