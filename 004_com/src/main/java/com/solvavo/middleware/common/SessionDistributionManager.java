/*
 * Keeps each client's HTTP session attributes in a shared cache, keyed by a cache id, and rebuilds
 * the local HttpSession from that cache on each request. entry() runs first: it resolves the id
 * from the client or the request, then either copies the cached map into the session through
 * populateSession or issues a fresh id through recreateCache and flags the session as new or
 * expired. exit() writes the session attributes back through store2Cache and then invalidates the
 * local session, or deletes the cache entry when there is no session. The request attributes
 * "cacheid" (raw id) and "tenant_cacheid" (tenant-qualified cache key) carry the ids between these
 * calls.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.core.request.MWManagedSession;
import com.solvavo.middleware.utilities.CacheCompressUtil;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public final class SessionDistributionManager implements BaseSessionManager {
    private static final Logger LOGGER = Logger.getLogger(SessionDistributionManager.class);
    private static final String SESSION_ISNEW = "session.isnew";
    private static final String NIL = "nil";
    /**
     * Single eager instance handed out by getInstance(); the private constructor prevents any
     * other instance.
     */
    private static final BaseSessionManager INSTANCE = new SessionDistributionManager();

    private SessionDistributionManager() {}

    public static BaseSessionManager getInstance() {
        LOGGER.D().debugLog(Logger.T, "Session is distributed");
        return SessionDistributionManager.INSTANCE;
    }

    @Override
    public void recreateCache(final HttpServletRequest request) {
        if(request == null) {
            return;
        }
        // The old entry is removed under the previous tenant key before a new id replaces it, so
        // the abandoned session data is not left behind under a key nobody will send again.
        CacheDirector director = CacheUtils.getCacheDirector(request);
        String tenantCacheid = (String) request.getAttribute("tenant_cacheid");

        if (tenantCacheid != null) {
            director.getCache().removeFromCache(tenantCacheid);
        }
        // The raw UUID becomes "cacheid", and the tenant-qualified key derived from it becomes
        // "tenant_cacheid", which is the key used for all cache reads and writes.
        String cacheID = UUID.randomUUID().toString();
        request.setAttribute("cacheid", cacheID);
        request.setAttribute("tenant_cacheid", TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(cacheID));

        // The cookie carrying the new id is only added when both the request and its response are
        // the middleware wrapper types; otherwise the client does not learn the new id from this
        // call.
        if (request instanceof AbstractRequestWrapper) {
            HttpServletResponse response = ((AbstractRequestWrapper) request).getResponse();
            if (response instanceof AbstractResponseWrapper) {
                AbstractResponseWrapper abstractResponseWrapper = (AbstractResponseWrapper) response;
                abstractResponseWrapper.addCacheIdCookie((AbstractRequestWrapper) request);
            }
        }

    }

    /**
     * Invalidation ends the container session; its data must already be copied to the cache, as
     * exit() does before calling this.
     */
    protected void cleanUpSession(HttpSession httpSession) {
        LOGGER.D().debugLog(Logger.T, "Entered SessionManager.cleanUpSession()");
        if (httpSession != null) {
            LOGGER.D().debugLog(Logger.T, "Invalidating httpsession...");
            httpSession.invalidate();
            LOGGER.D().debugLog(Logger.T, "Invalidated httpsession");
        }
        httpSession = null;
        LOGGER.D().debugLog(Logger.T, "Exited SessionManager.cleanUpSession()");
    }

    @Override
    public boolean entry(AbstractRequestWrapper request) {
        LOGGER.D().debugLog(Logger.T, "---START<SessionManager.entry()>---");

        // The id sent by the client wins; the request attribute is the fallback, and "nil" is
        // treated the same as a blank value in both checks.
        String cacheid = request.getCacheIdFromClient();
        if (StringUtils.isBlank(cacheid) || NIL.equals(cacheid)) {
            cacheid = (String) request.getAttribute("cacheid");
        }

        // No usable id at all: this is a first contact, so a new id is made and the session is not
        // reported as expired.
        if (StringUtils.isBlank(cacheid) || NIL.equals(cacheid)) {
            LOGGER.D().debugLog(Logger.T, "No cacheid found in the request");
            /*
             * if no cacheid is present in request parameter then set a new
             * cacheid to request
             */
            String sessionID = request.getSession(false) != null ? request.getSession(false).getId() : "";
            LOGGER.D().debugLog(Logger.T, "Session id in the session manager entry is: {}", sessionID);
            recreateCache(request);
            request.setAttribute(SESSION_ISNEW, "true");
            request.setAttribute("expire.session", "false");
            MaskUtils.logDebugWithMasking("Created cacheid", "cacheid", String.valueOf(request.getAttribute("cacheid")));
        } else {
            MaskUtils.logDebugWithMasking("Cached id in request parameter", "cacheid", cacheid);
            /*
             * CacheID is already present in the request, check whether the
             * respective session data is present in the cache
             */
            boolean exists = populateSession(request, cacheid);
            if (exists) {
                /* Session data found in the cache and copied into the http session */
                request.setAttribute("cacheid", cacheid);
                request.setAttribute("tenant_cacheid", TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(cacheid));
                request.setAttribute("expire.session", "false");
                request.setAttribute(SESSION_ISNEW, "false");
                MaskUtils.logDebugWithMasking("Data exists in cache for cacheid", "cacheid", cacheid);
            } else {
                /*
                 * No session data in the cache for this cacheid: create a new
                 * cacheid and mark the session as expired
                 */
                recreateCache(request);

                request.setAttribute("expire.session", "true");
                request.setAttribute(SESSION_ISNEW, "true");
                MaskUtils.logDebugWithMasking("No data exists. Created new Cache Id", "cacheid", String.valueOf(request.getAttribute("cacheid")));
            }
        }

        // getSession() without an argument creates a session if none exists. Resetting the tracked
        // attributes here means store2Cache later sees only the changes made after entry.
        if (request.getSession() instanceof MWManagedSession) {
            ((MWManagedSession) request.getSession()).resetTrackedAttributes();
        }

        LOGGER.D().debugLog(Logger.T, "---END<SessionManager.entry()>---");
        return true;
    }

    @Override
    public void exit(AbstractRequestWrapper request, AbstractResponseWrapper response) {
        LOGGER.D().debugLog(Logger.T, "---START<SessionManager.exit()>---");

        // Counterpart of entry(), to be called once the request has been handled.
        final CacheDirector director = CacheUtils.getCacheDirector(request);
        HttpSession httpSession = request.getSession(false);
        if (httpSession != null) {
            LOGGER.D().debugLog(Logger.T, "Session id in Session manager exit is : {}", httpSession.getId());
            /*
             * update the cacheid cookie on the response
             */
            response.addCacheIdCookie(request);
            // Snapshot of every session attribute; it is used as the whole cache value only when
            // no earlier map exists in the cache.
            Map<String, Object> cMap = Enumerations.toMap(httpSession.getAttributeNames(), httpSession::getAttribute);
            if (LOGGER.D().isDebugEnabled()) {
                cMap.forEach(
                    (key, value) -> MaskUtils.logDebugWithMasking("Populated Hashmap(memcache) with key and value from httpsession", key,
                        String.valueOf(value)));
            }
            store2Cache(cMap, request, director);
            // Storing must come first, because invalidating the session makes its attributes
            // unreadable.
            cleanUpSession(httpSession);
        } else {
            // Without a session there is nothing to keep, so the entry under the key set in
            // entry() is removed.
            final String tenantCacheID = (String) request.getAttribute("tenant_cacheid");
            MaskUtils.logDebugWithMasking("Session is null and deleting cacheId from memcache", "cacheid", tenantCacheID);
            director.getCache().removeFromCache(tenantCacheID);
        }
        LOGGER.D().debugLog(Logger.T, "---START<SessionManager.exit()>---");
    }

    protected boolean populateSession(HttpServletRequest request, String cacheid) {
        LOGGER.D().debugLog(Logger.T, "---START<SessionManager.populateSession()>---");
        boolean exists = false;
        /*
         * The cacheid with Tenant info, is used internally across
         * sessionManager. Keep the variable cacheid as raw cacheid and use
         * tenantCacheid where session is retrieved or populated
         */
        final String tenantCacheid = TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(cacheid);
        // Reads through retrieveFromCache, so both compressed and plain cache values are accepted;
        // a null result means no cached session.
        final Map<String, Object> cMap = (Map<String, Object>) retrieveFromCache(CacheUtils.getCacheDirector(request).getCache(), tenantCacheid);
        if (cMap != null) {
            String sessionID = request.getSession(false) != null ? request.getSession(false).getId() : "";
            LOGGER.D().debugLog(Logger.T, "Session id before the getSession() in populateSession is : {}", sessionID);
            HttpSession httpSession = request.getSession(true);
            LOGGER.D().debugLog(Logger.T, "Session id after the getSession() in populateSession is : {}", httpSession.getId());
            if (httpSession != null) {
                // Each cached key is copied into the session and overwrites any attribute with the
                // same name that is already there.
                for (String ckey : cMap.keySet()) {
                    Object value = cMap.get(ckey);
                    httpSession.setAttribute(ckey, value);
                    MaskUtils.logDebugWithMasking("Populating http session from memcache", ckey, String.valueOf(value));
                }
                exists = true;
            }
        }
        LOGGER.D().debugLog(Logger.T, "---END<SessionManager.populateSession()>---");
        return exists;
    }

    private void store2Cache(Map<String, Object> cMap, HttpServletRequest request, final CacheDirector director) {
        LOGGER.D().debugLog(Logger.T, "Entered SessionManager.store2Cache()");

        final Map<String, Object> valueMap;
        final String tenantCacheID = (String) request.getAttribute("tenant_cacheid");
        final FabricCache<String, Object> cache = director.getCache();
        // An existing cached map is updated rather than replaced. Its other entries stay,
        // "KCookie" is refreshed from the session, and the session applies its tracked attributes
        // onto the map.
        Object cachedSession = retrieveFromCache(cache, tenantCacheID);
        if (cachedSession instanceof Map) {
            // There was a previous session.
            if (!(request.getSession() instanceof MWManagedSession)) {
                LOGGER.E().errorLog(Logger.T, "Session type is not " + MWManagedSession.class.getName());
                return;
            }

            final MWManagedSession localSession = (MWManagedSession) request.getSession();
            valueMap = (Map<String, Object>) cachedSession;
            valueMap.put("KCookie", localSession.getAttribute("KCookie"));
            localSession.updateTrackedAttributesToMap(valueMap);
        } else {
            valueMap = cMap;
            LOGGER.D().debugLog(Logger.T, "Adding new session map to memcache with size {}", valueMap.size());
        }

        // Expiry is read from configuration on every store; a value that is not an integer makes
        // parseInt throw a NumberFormatException before anything is written.
        final int cacheExpiry = Integer.parseInt(CacheProperties.CACHE_EXPIRY.getFromConfig());
        // CacheCompressUtil decides from the map whether to compress it; either way the value goes
        // under the same tenant key with the same expiry.
        if (CacheCompressUtil.isCompressionRequired(valueMap)) {
            LOGGER.D().debugLog(Logger.T, "Inserting compressed value into cache");
            cache.compressAndInsertIntoCache(tenantCacheID, valueMap, cacheExpiry);
        } else {
            LOGGER.D().debugLog(Logger.T, "Inserting value into cache");
            cache.insertIntoCache(tenantCacheID, valueMap, cacheExpiry);
        }
        LOGGER.D().debugLog(Logger.T, "Exited SessionManager.store2Cache()");
    }

    @Override
    public void appendSessionID(ServletRequest request) {
        // Publishes the raw cache id under "SESSIONID" in the diagnostic context; the supplier
        // reads the attribute only when the helper calls it.
        DiagnosticContextHelper.logCustomDiagnosticContext("SESSIONID", () -> (String) request.getAttribute("cacheid"));
    }


    /**
     * Try to retrieve and decompress the data associated with memCacheKey.
     * If a failure occurs while decompressing the data, assume that no compression was done and
     * return the retrieved value.
     * @param cache the FabricCache associated with this key.
     * @param memCacheKey the unique identifier for this item.
     * @return the object stored in cache associated with the key memCacheKey.
     */
    private Object retrieveFromCache(FabricCache<String, Object> cache, String memCacheKey) {
        try {
            // A value that cannot be decompressed is taken to have been stored uncompressed and is
            // read again as is, so values written by both branches of store2Cache can be read
            // back.
            return cache.retrieveFromCacheAndDecompress(memCacheKey);
        } catch (MobileFabricRuntimeException e) {
            LOGGER.D().debugLog(Logger.T, "Unable to decompress retrieved value.");
            return cache.retrieveFromCache(memCacheKey);
        }
    }

    /**
     * Static, so it is shared by the single instance and every caller; getCacheID() puts it in
     * front of a random UUID.
     */
    private static String nodeNum = "";

    /**
     * Static port value that setHttpsPortNumber() replaces for all callers and
     * getHttpsPortNumber() returns.
     */
    private static Integer https_port = 0;

    @Override
    public String getCacheID() {
        return getNodeNumber() + "" + UUID.randomUUID().toString();
    }

    @Override
    public String getNodeNumber() {
        return nodeNum;
    }

    @Override
    public Integer getHttpsPortNumber() {
        LOGGER.D().debugLog(Logger.T, "Https Port Value : {}", https_port);
        return https_port;
    }

    @Override
    public void setHttpsPortNumber(Integer portNumber) {
        https_port = portNumber;
    }
}
