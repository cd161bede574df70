/*
 * Keeps per-client session data in a shared cache between requests, keyed by a cache id that the
 * client holds in a cookie. On entry, the id comes from the client or from a request attribute. If
 * the cache holds a map under the tenant-qualified form of that id, the map is copied into an
 * HttpSession; otherwise a fresh id is made and the request is flagged as a new session. On exit,
 * every session attribute is written back to the cache under the same tenant key and the
 * HttpSession is invalidated; with no session, the cache entry is removed instead. The node number
 * and HTTPS port are static, so all instances share them.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

abstract class AbstractCacheSessionManager implements BaseSessionManager {

    private static final Logger LOGGER = Logger
            .getLogger(AbstractCacheSessionManager.class);
    /**
     * Request attribute that entry sets to "true" when a new cache id was made and to "false" when
     * cached data was found.
     */
    private static final String SESSION_ISNEW = "session.isnew";
    /**
     * A client cache id equal to this literal is treated the same as a blank one.
     */
    private static final String NIL = "nil";

    /**
     * Static and therefore shared by all managers; getCacheID puts it at the front of every id,
     * and entry copies it into each request as "node.no".
     */
    private static String nodeNum = "";
    /**
     * Static, so a call to setHttpsPortNumber on any instance changes the value that entry puts
     * into every later request.
     */
    private static Integer https_port = 0;

    /**
     * Only appendSessionID reads this, through its DO_NOT_LOG_LIST.
     */
    NDCLogMaps logMap =NDCLogMaps.getInstance();


    //Create unique cacheId
    @Override
    public void recreateCache( HttpServletRequest req ) {

        if( null == req ) {
            return;
        }

        CacheDirector cacheDirector = CacheUtils.getCacheDirector( req );
        // The old entry is removed before the id is replaced, so the data stored under the
        // previous key does not stay in the cache.
        String tenantCacheid = (String) req.getAttribute( "tenant_cacheid" );
        if( null != tenantCacheid ) {
            //remove the previous cache entry
            cacheDirector.getCache().removeFromCache( tenantCacheid );
        }

        // Two attributes are kept: the plain id for the cookie and for logging, and the
        // tenant-qualified key that every cache read, write and remove uses.
        String cacheId = getCacheID();
        req.setAttribute( "cacheid", cacheId );
        req.setAttribute( "tenant_cacheid", TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier( cacheId ) );

        //Set an cacheId cookie in the response to have cacheid present in client
        if( req instanceof AbstractRequestWrapper ) {
            // The cookie is added only when both the request and its response are the wrapper
            // types; with plain servlet objects the client does not get the new id here.
            HttpServletResponse resp = ( (AbstractRequestWrapper) req ).getResponse();
            if( resp instanceof AbstractResponseWrapper ) {
                ( (AbstractResponseWrapper) resp ).addCacheIdCookie( (AbstractRequestWrapper) req );
            }
        }

    }

    /**
     *
     * Returns a unique identifier prefixed with the node number
     *
     * @return the String
     */
    @Override
    public String getCacheID() {
        // A random UUID string is 36 characters long, so the id is the node number followed by
        // those 36 characters.
        return getNodeNumber() + "" + UUID.randomUUID().toString();
    }

    /**
     * Destroys the session
     *
     */
    protected void cleanUpSession( HttpSession httpSession ) {
        LOGGER.debug( "Func ENTRY POINT - SessionManager.cleanUpSession()" );
        if( null != httpSession ) {
            LOGGER.debug( "Invalidating httpsession....." );
            httpSession.invalidate();
            LOGGER.debug( "httpsession Invalidation completed successfully" );
        }
        httpSession = null;
        LOGGER.debug( "Func EXIT POINT - SessionManager.cleanUpSession()" );
    }

    /**
     * Read the cookie associated with the request and retrieves the cacheID
     *
     */
    @Override
    public boolean entry( AbstractRequestWrapper req ) {
        LOGGER.debug( "-------------------------START<SessionManager.entry()>--------------------------------" );
        String cacheid = req.getCacheIdFromClient();
        // A blank or "nil" client value falls back to an id already stored on the request, such as
        // one set earlier by recreateCache.
        if( StringUtils.isBlank( cacheid ) || NIL.equals( cacheid ) ) {
            // Fall back to a cacheId already set as a request attribute
            cacheid = (String) req.getAttribute( "cacheid" );
        }

        // There are three outcomes: no id at all gives a new session with "expire.session" set to
        // "false"; an id with cached data reuses that data; an id whose data is gone gets a new id
        // with "expire.session" set to "true".
        if( StringUtils.isBlank( cacheid ) || NIL.equals( cacheid ) ) {
            //No valid cache-id in the request, so considering the request is fresh & no cache exists for this
            LOGGER.debug( "No cacheid found in the request" );
            String sessionID = "";
            // getSession(false) only reads the id for logging and does not create a session.
            if( req.getSession( false ) != null ) {
                sessionID = req.getSession( false ).getId();
            }

            LOGGER.debug( "Session id in the session manager entry is : " + sessionID );
            recreateCache( req );
            req.setAttribute( SESSION_ISNEW, "true" );
            req.setAttribute( "expire.session", "false" );
            MaskUtils.logDebugWithMasking( "Created cacheid", "cacheid", String.valueOf( req.getAttribute( "cacheid" ) ) );
        }
        // Expected to have a valid cache-id from the request, so checking whether the data associated with the cache-id exists in memcache
        else {
            MaskUtils.logDebugWithMasking( "Cached id in request parameter", "cacheid", cacheid );
            boolean exist = populateSession( req, cacheid );
            if( exist ) {
                //Keep the existing cacheid in the request
                req.setAttribute( "cacheid", cacheid );
                // The tenant key is rebuilt from the client's id, so exit and store2Cache write to
                // the same entry that populateSession read.
                req.setAttribute( "tenant_cacheid", TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier( cacheid ) );
                req.setAttribute( "expire.session", "false" );
                req.setAttribute( SESSION_ISNEW, "false" );
                MaskUtils.logDebugWithMasking( "Data exists in cache for cacheid", "cacheid", cacheid );
            } else {
                //If the data associated with cacheid doesn't exist in memcache
                recreateCache( req );
                req.setAttribute( "expire.session", "true" );
                req.setAttribute( SESSION_ISNEW, "true" );
                MaskUtils.logDebugWithMasking( "No data exists. Created new Cache Id", "cacheid", String.valueOf( req.getAttribute( "cacheid" ) ) );
            }
        }
        //adding nodeid and https port to the request
        req.setAttribute( "node.no", nodeNum );
        req.setAttribute("sechtno", https_port);

        LOGGER.debug( "---------------------------END<SessionManager.entry()>--------------------------------" );
        return true;
    }

    @Override
    public void exit( AbstractRequestWrapper request, AbstractResponseWrapper resp ) {
        LOGGER.debug( "-------------------------START<SessionManager.exit()>--------------------------------" );
        Enumeration<?> enumeration;
        CacheDirector cacheDirector = CacheUtils.getCacheDirector( request );
        // getSession(false) means only a session that already exists, for example one made by
        // populateSession, is saved.
        HttpSession httpSession = request.getSession( false );
        if( httpSession != null ) {
            LOGGER.debug( "Session id in Session manager exit is : " + httpSession.getId() );

            // Updating the cookie in response
            resp.addCacheIdCookie( request );
            enumeration = httpSession.getAttributeNames();
            Map<String, Object> cMap = new HashMap<String, Object>();
            while( enumeration.hasMoreElements() ) {
                String ckey = (String) enumeration.nextElement();
                Object value = httpSession.getAttribute( ckey );
                cMap.put( ckey, value );
                MaskUtils.logDebugWithMasking( "Populating Hashmap(memcache) with key and value from httpsession", ckey, String.valueOf( value ) );
            }
            // The store must run before cleanUpSession: once the session is invalidated, reading
            // its attributes throws IllegalStateException.
            store2Cache( cMap, request, cacheDirector );
            cleanUpSession( httpSession );
        }
        // No session, so the cache entry is removed
        else {
            // Without a session the cached entry is deleted, so its data does not survive to the
            // next request.
            String tenantCacheID = (String) request.getAttribute( "tenant_cacheid" );
            MaskUtils.logDebugWithMasking( "Session is null and deleting cacheId from memcache", "cacheid", tenantCacheID );
            cacheDirector.getCache().removeFromCache( tenantCacheID );
        }
        LOGGER.debug( "-------------------------START<SessionManager.exit()>--------------------------------" );
    }

    protected boolean populateSession( HttpServletRequest req, String cacheId ) {
        LOGGER.debug( "-------------------------START<SessionManager.populateSession()>--------------------------------" );
        CacheDirector cacheDirector = CacheUtils.getCacheDirector( req );

        Map<String, Object> cMap = null;
        boolean exist = false;

        String tenantCacheid = TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier( cacheId );

        cMap = (Map<String, Object>) cacheDirector.getCache().retrieveFromCache( tenantCacheid );

        if( cMap != null ) {

            String sessionID = "";
            if( req.getSession( false ) != null ) {
                sessionID = req.getSession( false ).getId();
            }
            LOGGER.debug( "Session id before the getSession() in populateSession is : " + sessionID );
            // getSession(true) creates a session when none exists, so the cached attributes always
            // have somewhere to go.
            HttpSession httpSession = req.getSession( true );
            LOGGER.debug( "Session id after the getSession() in populateSession is : " + httpSession.getId() );

            if( httpSession != null ) {
                Set<?> keySet = cMap.keySet();
                Iterator<?> itr = keySet.iterator();
                while( itr.hasNext() ) {
                    String ckey = (String) itr.next();
                    Object value = cMap.get( ckey );
                    httpSession.setAttribute( ckey, value );
                    MaskUtils.logDebugWithMasking( "Populating http session from memcache", ckey, String.valueOf( value ) );
                }
                // An empty cached map still returns true; no attributes are copied, but the id is
                // kept rather than replaced.
                exist = true;
            }
        }
        if( null != cMap ) {
            cMap = null;
        }
        LOGGER.debug( "---------------------------END<SessionManager.populateSession()>--------------------------------" );
        return exist;
    }

    protected void store2Cache( Map cMap, HttpServletRequest req, CacheDirector cacheDirector ) {
        LOGGER.debug( "Func ENTRY POINT - SessionManager.store2Cache()" );
        // This key was set by entry or recreateCache, so the map is written back under the key it
        // was loaded from.
        String tenantCacheID = (String) req.getAttribute( "tenant_cacheid" );
        Object valueMap = cacheDirector.getCache().retrieveFromCache( tenantCacheID );
        // The existing map's contents are replaced by this request's session, so keys removed
        // from the session are dropped from the cache as well.
        if( valueMap instanceof Map ) {
            LOGGER.debug( "Updating values in valuemap" );
            ( (Map) valueMap ).clear();
            ( (Map) valueMap ).putAll( cMap );
        } else {
            valueMap = cMap;
        }

        // The expiry is read from configuration as a string and parsed on every call; a
        // non-numeric value throws NumberFormatException before anything is inserted.
        int cacheExpiry = Integer.parseInt( (String) CacheProperties.CACHE_EXPIRY.getFromConfig() );

        // The insert runs even when the existing map was updated in place, which passes the expiry
        // to the cache again.
        cacheDirector.getCache().insertIntoCache( tenantCacheID, valueMap, cacheExpiry );
        LOGGER.debug( "Func EXIT POINT - SessionManager.store2Cache()" );
    }

    @Override
    public String getNodeNumber() {
        return nodeNum;
    }

    @Override
    public Integer getHttpsPortNumber() {
        LOGGER.debug( "Https Port Value : " + https_port);
        return https_port;
    }

    @Override
    public void setHttpsPortNumber( Integer httpsport ) {
        https_port = httpsport;
    }



    @Override
    public void appendSessionID(ServletRequest request){
        // The value is the plain cache id, not the tenant key; if no "cacheid" attribute has been
        // set yet, null is passed.
        if(!logMap.DO_NOT_LOG_LIST.contains("SESSIONID")){
            DiagnosticContext.addCustomFields("SESSIONID", (String)request.getAttribute("cacheid"));
        }
    }

}
