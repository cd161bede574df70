/*
 * Keeps each client's HTTP session attributes in a shared cache between requests, under a cache id
 * made of the node number plus a random UUID and turned into a tenant-specific key by
 * TenantUtilities. entry runs first: it takes the id from the client or the "cacheid" request
 * attribute, and populateSession copies the cached map into an HttpSession; if nothing is cached,
 * recreateCache issues a fresh id and cookie. exit later writes the session attributes back
 * through store2Cache and invalidates the session, or removes the cache entry when no session
 * exists. exit reads the "tenant_cacheid" attribute that entry or recreateCache sets, so it relies
 * on entry having run. nodeNum and https_port are static, so every instance shares them.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base session manager that moves session state between the servlet container and the cache, so a
 * request can be served on any node that sees the same cache.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
abstract class AbstractCacheSessionManager implements BaseSessionManager {
    private static final Logger LOGGER = LogManager.getLogger(AbstractCacheSessionManager.class);

    private static final String SESSION_ISNEW = "session.isnew";
    // A client-sent cache id equal to this text is treated the same as a blank id.
    private static final String NIL = "nil";

    // Leading part of every cache id and copied into the "node.no" request attribute; while empty,
    // ids are bare UUIDs.
    private static String nodeNum = "";
    // Shared by all instances; setHttpsPortNumber changes it for every caller, and entry copies it
    // into the "sechtno" attribute.
    private static Integer https_port = 0;

    @Override
    @SuppressWarnings("unused")
    public void recreateCache(HttpServletRequest request) {
        if (request == null) {
            return;
        }
        CacheDirector director = CacheUtils.getCacheDirector(request);
        // The old tenant key is removed first so data under an abandoned id does not stay in the
        // cache.
        String tenantCacheid = (String) request.getAttribute("tenant_cacheid");
        if(tenantCacheid != null){
            director.getCache().removeFromCache(tenantCacheid);
        }

        String cacheID = getCacheID();
        request.setAttribute("cacheid", cacheID);
        // Both the plain id and its tenant key are stored; later cache calls use only the tenant
        // key.
        request.setAttribute("tenant_cacheid",TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(cacheID));
        // The cookie with the new id is added only when the request and its response are both the
        // project's wrapper types; otherwise only the attributes change.
        if(request instanceof AbstractRequestWrapper) {
            HttpServletResponse response = ((AbstractRequestWrapper)request).getResponse();
            if(response instanceof AbstractResponseWrapper) {
                ((AbstractResponseWrapper) response).addCacheIdCookie((AbstractRequestWrapper) request);
            }
        }
    }

    @Override
    public String getCacheID() {
        // With nodeNum "3" the id is "3" followed by a 36-character UUID; with the empty default
        // it is just the UUID.
        return getNodeNumber() + "" + UUID.randomUUID().toString();
    }

    protected void cleanUpSession(HttpSession httpSession) {
        LOGGER.debug("Func ENTRY POINT - SessionManager.cleanUpSession()");

        if (httpSession != null) {
            LOGGER.debug("Invalidating httpsession.....");
            httpSession.invalidate();
            LOGGER.debug("httpsession Invalidation completed successfully");
        }
        // Assigning null only clears the local parameter; the caller's reference is unchanged.
        httpSession = null;
        LOGGER.debug("Func EXIT POINT - SessionManager.cleanUpSession()");
    }

    @Override
    @SuppressWarnings("unused")
    public boolean entry(AbstractRequestWrapper request) {
        LOGGER.debug(
                "-------------------------START<SessionManager.entry()>--------------------------------");
        boolean exists = false;
        String cacheid = request.getCacheIdFromClient();
        // Falls back to an id already put on the request, such as one set by an earlier
        // recreateCache in the same request.
        if (StringUtils.isBlank(cacheid) || NIL.equals(cacheid)) {
            cacheid = (String) request.getAttribute("cacheid");
        }
        if(!StringUtils.isBlank(cacheid) && !NIL.equals(cacheid)) {
            MaskUtils.logDebugWithMasking("Cached id in request parameter", "cacheid",cacheid);
            // False means the cache held no map for the tenant key, e.g. it expired or was never
            // stored.
            exists = populateSession(request, cacheid);
            if(exists) {
                request.setAttribute("cacheid", cacheid);
                request.setAttribute("tenant_cacheid",TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(cacheid));
                request.setAttribute("expire.session", "false");
                request.setAttribute(SESSION_ISNEW, "false");
                MaskUtils.logDebugWithMasking("Data exists in cache for cacheid","cacheid",cacheid);
            } else {
                recreateCache(request);
                // A known id with no cached data is reported as an expired session, unlike the
                // no-id branch below, which reports a new session that has not expired.
                request.setAttribute("expire.session", "true");
                request.setAttribute(SESSION_ISNEW, "true");
                MaskUtils.logDebugWithMasking("No data exists. Created new Cache Id","cacheid",String.valueOf(request.getAttribute("cacheid")));
            }
        } else {
            LOGGER.debug("No cacheid found in the request");
            // The container session id is read only for logging; no session is created here.
            String sessionID = request.getSession(false) != null ? request.getSession(false).getId()
                : "";
            LOGGER.debug("Session id in the session manager entry is : {}", sessionID);
            recreateCache(request);
            request.setAttribute(SESSION_ISNEW, "true");
            request.setAttribute("expire.session", "false");
            MaskUtils.logDebugWithMasking("Created cacheid","cacheid",String.valueOf(request.getAttribute("cacheid")));
        }
        request.setAttribute("node.no", nodeNum);
        request.setAttribute("sechtno", https_port);
        LOGGER.debug(
                "---------------------------END<SessionManager.entry()>--------------------------------");
        // The result is true on every path; exists only selects which branch sets the attributes.
        return true;
    }

    @Override
    public void exit(AbstractRequestWrapper request, AbstractResponseWrapper response) {
        LOGGER.debug(
                "-------------------------START<SessionManager.exit()>--------------------------------");
        CacheDirector director = CacheUtils.getCacheDirector(request);

        HttpSession httpSession = request.getSession(false);
        if(httpSession != null) {
            LOGGER.debug("Session id in Session manager exit is : {}", httpSession.getId());
            // The cache id cookie is added before the session is stored so the client can send the
            // id on its next request.
            response.addCacheIdCookie(request);
            // Session attributes are copied into a map first, because they cannot be read once the
            // session is invalidated below.
            Map<String, Object> cMap = Enumerations.toMap(httpSession.getAttributeNames(), httpSession::getAttribute);

            if(LOGGER.isDebugEnabled()) {
                cMap.forEach((key, value) ->  MaskUtils.logDebugWithMasking("Populated Hashmap(memcache) with key and value from httpsession", key, String.valueOf(value)));
            }
            // Storing must come before cleanUpSession; the reverse order would lose the
            // attributes.
            store2Cache(cMap, request, director);
            //clean up session after replicating to cache
            cleanUpSession(httpSession);
        } else {
            String tenantCacheID = (String) request.getAttribute("tenant_cacheid");
            MaskUtils.logDebugWithMasking("Session is null and deleting cacheId from memcache","cacheid",tenantCacheID);
            // With no session there is nothing to keep, so the cached entry for this request's
            // tenant key is deleted.
            director.getCache().removeFromCache(tenantCacheID);
        }
        LOGGER.debug(
                "-------------------------START<SessionManager.exit()>--------------------------------");
    }

    /**
     * Copies the cached values stored for the cache id into the http session.
     *
     * @return true if data existed in the cache for the cache id
     */
    protected boolean populateSession(HttpServletRequest request,
                                      String cacheid) {
        LOGGER.debug(
                "-------------------------START<SessionManager.populateSession()>--------------------------------");
        CacheDirector director = CacheUtils.getCacheDirector(request);
        Map cMap = null;
        boolean exists = false;
        // The client id is mapped to the tenant key, matching the key that store2Cache writes
        // under.
        String tenantCacheid=TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(cacheid);
        cMap = (Map) director.getCache().retrieveFromCache(tenantCacheid);
        if (cMap != null) {
            String sessionID = request.getSession(false) != null ? request.getSession(false).getId()
                : "";
            LOGGER.debug("Session id before the getSession() in populateSession is : {}", sessionID);
            // getSession(true) creates a session if the request has none, so cached values always
            // have somewhere to go.
            HttpSession httpSession = request.getSession(true);
            LOGGER.debug("Session id after the getSession() in populateSession is : {}",
                httpSession.getId());
            if (httpSession != null) {
                Set keySet = cMap.keySet();
                Iterator itr = keySet.iterator();
                while (itr.hasNext()) {
                    String ckey = (String) itr.next();
                    Object value = cMap.get(ckey);
                    // Cached values overwrite any session attribute with the same name.
                    httpSession.setAttribute(ckey, value);
                    MaskUtils.logDebugWithMasking("Populating http session from memcache", ckey,String.valueOf(value));
                }
                exists = true;
            }
        }
        if (cMap != null) {
            cMap = null;
        }
        LOGGER.debug(
                "---------------------------END<SessionManager.populateSession()>--------------------------------");
        return exists;
    }

    protected void store2Cache(Map cMap, HttpServletRequest request, CacheDirector director) {
        LOGGER.debug("Func ENTRY POINT - SessionManager.store2Cache()");

        Object valueMap = null;
        String tenantCacheID=(String)request.getAttribute("tenant_cacheid");
        // Looks up any map already cached under the tenant key so that map object can be reused.
        valueMap = director.getCache().retrieveFromCache(tenantCacheID);
        // An existing cached map is replaced by the session contents, so keys removed from the
        // session are removed from the cache as well.
        if (valueMap instanceof Map) {
            LOGGER.debug("Updating values in valuemap");
            ((Map) valueMap).clear();
            ((Map) valueMap).putAll(cMap);
        } else {
            LOGGER.debug("Adding new session map to memcache with size {}",cMap.size());
            valueMap = cMap;
        }
        // The expiry is read from configuration as text on every store; a non-numeric value makes
        // parseInt throw NumberFormatException and nothing is written.
        int cacheExpiry = Integer.parseInt((String)CacheProperties.CACHE_EXPIRY.getFromConfig());
        // Inserting under the same key replaces the previous entry and restarts its expiry.
        director.getCache().insertIntoCache(tenantCacheID, valueMap, cacheExpiry);
        LOGGER.debug("Func EXIT POINT - SessionManager.store2Cache()");
    }

    @Override
    public String getNodeNumber() {
        return nodeNum;
    }

    @Override
    public Integer getHttpsPortNumber() {
        LOGGER.debug("Https Port Value : {}", https_port);
        return https_port;
    }

    @Override
    public void setHttpsPortNumber(Integer portNumber) {
        // Writes the static field, so the new port applies to all instances and later requests.
        https_port = portNumber;
    }

    @Override
    public void appendSessionID(final ServletRequest request) {
        // The cache id is passed as a supplier, so it is read from the request only when the
        // diagnostic context asks for "SESSIONID".
        DiagnosticContextHelper.logCustomDiagnosticContext("SESSIONID",() -> (String) request.getAttribute("cacheid"));
    }
}
