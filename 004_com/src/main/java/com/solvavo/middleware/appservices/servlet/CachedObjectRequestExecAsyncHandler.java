/*
 * Async callbacks for cached object requests. Before the parent handler answers the client, each
 * callback records the outcome in the upload cache entry. CachedObjectRequestExecutor.getContext
 * puts this handler into the context under "handler", together with the cache hash and the
 * first-hit time that these callbacks read back. onSuccess stores the service response. onError
 * stores the exception message and marks the entry as an error. When a later request with the same
 * cache id finds that error entry, the executor resets it and runs the request again. A failure to
 * write the cache is only logged, so the parent handler still writes the response.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.runtime.request.cache.UploadCacheService;
import com.solvavo.middleware.request.builder.ObjectServiceResponseData;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends {@link ObjectRequestExecAsyncHandler} by saving the response or the
 * error message to the upload cache
 */
public class CachedObjectRequestExecAsyncHandler extends ObjectRequestExecAsyncHandler {

    private static final Logger LOGGER = Logger.getLogger(CachedObjectRequestExecAsyncHandler.class);

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, ObjectServiceResponseData objectServiceResponseData,
                          Context context) {
        Optional<TemnSpan> span = Tracer.createSpan(CachedObjectRequestExecAsyncHandler.class, "onSuccess");
        try {
            // The first-hit time comes from the executor's firstHitTimeCtxt, copied into the
            // context when the request started.
            saveResponseToCache((String) context.get(CachedObjectRequestExecutor.UPLOAD_CACHE_HASH),objectServiceResponseData.getResponse(), request, false, context.get(CachedObjectRequestExecutor.UC_FIRST_REQUEST_HIT_TIME));
        } catch (MiddlewareException e) {
            LOGGER.E().errorLog(Logger.T, "Exception while saving response to cache " , e);
        }
        // Runs whether or not the cache update succeeded, so a cache failure never blocks the
        // client's response.
        super.onSuccess(request, response, objectServiceResponseData, context);
        Tracer.stopSpan(span);
    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response,
                        Exception e, Context context) {
        Optional<TemnSpan> span = Tracer.createSpan(CachedObjectRequestExecAsyncHandler.class, "onError");
        try {
            // Only the message is stored, so a waiting duplicate request gets this text in its
            // backend-exception error.
            saveResponseToCache((String) context.get(CachedObjectRequestExecutor.UPLOAD_CACHE_HASH), e.getMessage(), request, true, context.get(CachedObjectRequestExecutor.UC_FIRST_REQUEST_HIT_TIME));
        } catch (MiddlewareException me){
            LOGGER.E().errorLog(Logger.T, "Exception while saving exception to cache " , me);
        }
        super.onError(request, response, e, context);
        Tracer.stopSpan(span);
    }

    private void saveResponseToCache(final String uploadChecksum, final Object response,
                                     final HttpServletRequest request,
                                     final boolean isException, Object firstHitTime) throws MiddlewareException {

        UploadCacheService uCacheService = ObjectServiceUtil.getUploadCacheService(request);
        // isException marks the entry as an error; the executor then reruns the request instead of
        // replaying the entry.
        uCacheService.updateResponseToCache(uploadChecksum, response, isException, (Long) firstHitTime);
    }

}
