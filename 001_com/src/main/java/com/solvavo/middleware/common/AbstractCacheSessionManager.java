/*
 * Keeps per-user session state in an external cache instead of the servlet container, keyed by a
 * cache id that travels in a cookie or request attribute. On each request, entry reads the id,
 * copies any cached map into a fresh http session, or issues a new id through recreateCache. It
 * then sets request attributes that say whether the session is new or expired. Exit copies the
 * session attributes back into the cache under the same id and invalidates the session, so the
 * next request starts empty and is rebuilt from the cache. The node number and https port are
 * static, so every instance and subclass shares them.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import javax.servlet.ServletRequest;
import com.solvavo.middleware.cache.CacheInterface;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractCacheSessionManager implements BaseSessionManager {
	private static final Logger LOGGER = Logger.getLogger(AbstractCacheSessionManager.class);
	/**
	 * Read once when the class loads, so later changes to the logger level do not turn the guarded
	 * debug output on or off.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();
	
	protected static final String JAVA_ENVN_VAR = "java:comp/env";
	private static final String SESSION_ISNEW = "session.isnew";
	private static final String NIL = "nil";

	/**
	 * Passed as the expiry argument to every store call in store2Cache; being static, one value
	 * applies to all session managers.
	 */
	protected static int SESSION_EXPIRY_SEC;
	protected static String nodeNum = "";

	protected static Integer https_port = 0;

	protected CacheInterface cacheWrapper;

	/**
	 * Shared singleton handed out by getInstance; it is null until something assigns it.
	 */
	protected static BaseSessionManager sessionManager = null;

	public static BaseSessionManager getInstance() {
		if (sessionManager == null) {
			// Only logs the problem; the null is still returned, so callers must handle it.
			LOGGER.error("SessionManager has not been instantiated, verify if the filters are properly configured.");
		}
		return sessionManager;
	}

	public void recreateCache(HttpServletRequest request){
		if (request == null){
			return;
		}
		
		// The old entry must be deleted before the attribute is overwritten below, because
		// afterwards the old key can no longer be read from the request.
		String key = (String) request.getAttribute("cacheid");
		if (key != null && cacheWrapper != null)
			cacheWrapper.delete(key);
		
		request.setAttribute("cacheid", getCacheID());
		// The new id cookie is only sent when both the request and its response are the K
		// wrappers; with plain servlet objects, only the request attribute changes.
		if(request instanceof KHttpServletRequestWrapper){
			HttpServletResponse response = ((KHttpServletRequestWrapper)request).getResponse();
			if(response instanceof KHttpServletResponseWrapper){
				((KHttpServletResponseWrapper)response).addCacheIdCookie((KHttpServletRequestWrapper) request);
			}
		}
	}

	public String getCacheID() {
		// The node number is joined directly in front of a random UUID with no separator, so ids
		// generated on different nodes carry different prefixes.
		return getNodeNumber() + "" + UUID.randomUUID().toString();
	}

	protected void cleanUpSession(HttpSession httpSession) {
		LOGGER.debug("Func ENTRY POINT - SessionManager.cleanUpSession()");
		if (httpSession != null) {
			LOGGER.debug("Invalidating httpsession.....");
			httpSession.invalidate();
			LOGGER.debug("httpsession Invalidation completed successfully");
		}
		httpSession = null;

		LOGGER.debug("Func EXIT POINT - SessionManager.cleanUpSession()");

	}

	/**
	 * The cache id is taken from the client, or else from the request
	 * attribute. If there is none (or it is "nil") a new id is created.
	 * Otherwise the http session is populated from the cache; when the cache
	 * has no data for the id, a new id is created and the session is marked
	 * as expired.
	 * 
	 * @param request
	 *            the wrapped http request.
	 * 
	 * @return always true.
	 */
	public boolean entry(AbstractRequestWrapper request) {
		LOGGER.debug("-------------------------START<SessionManager.entry()>--------------------------------");
		
		// The id the client sent takes precedence; the request attribute is only a fallback, and
		// the literal "nil" counts the same as a blank id.
		String cacheid = request.getCacheIdFromClient();
		
		if (StringUtils.isBlank(cacheid) || NIL.equals(cacheid)){
            cacheid = (String) request.getAttribute("cacheid");
		}
		
		if (StringUtils.isBlank(cacheid) || NIL.equals(cacheid)) {
			// No usable id at all: a fresh id is created and the session is flagged new but not
			// expired.
			this.recreateCache(request);
			request.setAttribute(SESSION_ISNEW, "true");
			request.setAttribute("expire.session", "false");
			if(isDebug){
				// The id is masked in the log whenever "cacheid" is in the validation listener's
				// key list.
				if (MiddlewareValidationListener.getKeyList().contains("cacheid")) {
                    LOGGER.debug("Created cacheid: " + MiddlewareUtils.maskString(String.valueOf(request.getAttribute("cacheid"))));
                } else {
                    LOGGER.debug("Created cacheid: " + request.getAttribute("cacheid"));
				}
			}
		} else {
			if(isDebug){
				if (MiddlewareValidationListener.getKeyList().contains("cacheid")) {
                    LOGGER.debug("CachedID in request parameter: " + MiddlewareUtils.maskString(cacheid));
                } else {
                    LOGGER.debug("CachedID in request parameter: " + cacheid);
				}
			}
			// Besides reporting whether cached data exists, this call fills the http session with
			// that data as a side effect.
			boolean exists = this.populateSession(cacheid, request);
			if (exists) {				
				request.setAttribute("cacheid", cacheid);
				request.setAttribute("expire.session", "false");
				request.setAttribute(SESSION_ISNEW, "false");				
				
				if(isDebug){
					if (MiddlewareValidationListener.getKeyList().contains("cacheid")) {
                        LOGGER.debug("Data exists in cache for cacheid: " + MiddlewareUtils.maskString(cacheid));
                    } else {
                        LOGGER.debug("Data exists in cache for cacheid: " + cacheid);
					}
				}
			} else {
				// The client sent an id the cache no longer knows, so a new id is issued and the
				// session is flagged both new and expired.
				this.recreateCache(request);
				request.setAttribute("expire.session", "true");
				request.setAttribute(SESSION_ISNEW, "true");
				if (MiddlewareValidationListener.getKeyList().contains("cacheid")) {
                    LOGGER.debug("No data exists. created new Cache ID: " + MiddlewareUtils.maskString(String.valueOf(request.getAttribute("cacheid"))));
                } else {
                    LOGGER.debug("No data exists. created new Cache ID: " + request.getAttribute("cacheid"));
				}
			}
		}
		// Set on every path, after the branches, so downstream code can always read the node
		// number and https port.
		request.setAttribute("node.no", nodeNum);
		request.setAttribute("sechtno",https_port);
		LOGGER.debug("---------------------------END<SessionManager.entry()>--------------------------------");
		return true;
	}

	/**
	 * If the request has an http session, its attributes are stored in the
	 * cache under the request's cache id and the session is invalidated.
	 * Without a session the cache entry for the cache id is deleted.
	 * 
	 * @param request
	 *            the wrapped http request.
	 * @param response
	 *            the wrapped http response.
	 */
	public void exit(AbstractRequestWrapper request, AbstractResponseWrapper response) {
		LOGGER.debug("-------------------------START<SessionManager.exit()>--------------------------------");
		HttpSession httpSession = request.getSession(false);

		if (httpSession != null) {
			// The cache id cookie is only added when a session exists; the session contents are
			// then saved under that id.
			response.addCacheIdCookie(request);
			Enumeration<?> enumeration = httpSession.getAttributeNames();
			// HashMap is used to store the session parameters
			Map<String, Object> cMap = new HashMap<>();
			while (enumeration.hasMoreElements()) {
				String ckey = (String) enumeration.nextElement();
				Object value = httpSession.getAttribute(ckey);
				// populating hashmap with key and value
				cMap.put(ckey, value);
				if(isDebug){
					if (MiddlewareValidationListener.getKeyList().contains(ckey)) {
                        LOGGER.debug("populating Hashmap(memcache) with key and value from httpsession - key : " + ckey
                                + " value: " + MiddlewareUtils.maskString(String.valueOf(value)));
                    } else {
                        LOGGER.debug("populating Hashmap(memcache) with key and value from httpsession - key : " + ckey
                                + " value: " + value);
					}
				}
			}
			// populating cache with hashmap
			this.store2Cache(cMap, request);

			this.cleanUpSession(httpSession);
		}
		else
		{
			// Without a session there is nothing to keep, so the cache entry for this request's id
			// is removed.
			String cacheID=(String)request.getAttribute("cacheid");
			if(MiddlewareValidationListener.getKeyList().contains("cacheid"))
			{
				LOGGER.debug("session is null and deleting cacheId from memcache " + MiddlewareUtils.maskString(String.valueOf(cacheID)));
			}
			else
			{
				LOGGER.debug("session is null and deleting cacheId from memcache " + cacheID);
			}
			cacheWrapper.delete(cacheID);
		}

		LOGGER.debug("-------------------------START<SessionManager.exit()>--------------------------------");

	}

	protected boolean populateSession(String key, HttpServletRequest request) {
		LOGGER.debug("-------------------------START<SessionManager.populateSession()>--------------------------------");
		Map cMap = null;
		boolean exists = false;
		if (cacheWrapper != null) {
			// The cached value is cast to HashMap; it is the same kind of map that exit stores.
			cMap = (HashMap) cacheWrapper.retrieve(key);
			if (cMap != null) {
				// A session is only created once cached data has been found, so a cache miss
				// leaves the request without one.
				HttpSession httpSession = request.getSession(true);
				if (httpSession != null) {
					Set<?> keySet = cMap.keySet();
					Iterator<?> itr = keySet.iterator();
					while (itr.hasNext()) {
						String ckey = (String) itr.next();
						Object value = cMap.get(ckey);
						httpSession.setAttribute(ckey, value);
						if(isDebug){
							if (MiddlewareValidationListener.getKeyList().contains(ckey)) {
                                LOGGER.debug("Populating http session from memcache with key: " + ckey + " and value: "
                                        + MiddlewareUtils.maskString(String.valueOf(value)));
                            } else {
                                LOGGER.debug("Populating http session from memcache with key: " + ckey + " and value: "
                                        + value);
							}
						}
					}
					// Set even when the cached map is empty; a non-null entry alone counts as
					// existing data.
					exists = true;
				}
			}
		}
		if (cMap != null) {
			cMap = null;
		}
		LOGGER.debug("---------------------------END<SessionManager.populateSession()>--------------------------------");
		return exists;
	}

	protected void store2Cache(Map cMap, HttpServletRequest request) {
		LOGGER.debug("Func ENTRY POINT - SessionManager.store2Cache()");
		// Stored under the request attribute, not the client id, so an id replaced by
		// recreateCache during entry is the one that receives the data.
		String cacheID = (String) request.getAttribute("cacheid");
		// With no cache wrapper configured, the session data is silently dropped.
		if (cacheWrapper != null) {
			cacheWrapper.store(cacheID, cMap, SESSION_EXPIRY_SEC);
		}
		LOGGER.debug("Func EXIT POINT - SessionManager.store2Cache()");
	}

	public String getNodeNumber() {
		return nodeNum;
	}
	
	public Integer getHttpsPortNumber()
	{
		LOGGER.debug("Https Port Value : "+https_port);
		return https_port;
	}

	public void setHttpsPortNumber(Integer portNumber) {
		https_port = portNumber;
	}

    @Override
    public void appendSessionID(ServletRequest request){
        // The cache id is added to the diagnostic context as SESSIONID unless that name is in the
        // do-not-log list.
        if(!logMap.DO_NOT_LOG_LIST.contains("SESSIONID")){
            DiagnosticContext.addCustomFields("SESSIONID", (String)request.getAttribute("cacheid"));
        }
    }

    NDCLogMaps logMap =NDCLogMaps.getInstance();
}
