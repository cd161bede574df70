/*
 * Moves per-user session data between the container's HttpSession and an external cache reached
 * through cacheWrapper, keyed by a cacheid the client sends back. entry runs first: it resolves
 * the cacheid, copies the cached map into a new HttpSession or issues a new id, and sets request
 * attributes. exit runs last: it copies every session attribute into a map, stores it under the
 * cacheid and invalidates the session, or deletes the cache entry when no session exists. The node
 * number and HTTPS port are resolved once at class load.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheInterface;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/*****************************************************************************************
 * The SessionManager class which need to be inherited by all the Memcahce session managers by providing the concrete cache implementation 
 * Notes: This class expects the instantiated concrete class to call super() and follow few rules as below:
 * 1. it requires all sub classes to hold cache wrappers that implement kony CacheInterface,  
 * 
 * 
 *****************************************************************************************/

public abstract class BaseSessionManager {

	private static final Logger logger = Logger
			.getLogger(BaseSessionManager.class);

	private static final boolean isDebug = logger.isDebugEnabled();

	private static final String JAVA_ENVN_VAR = "java:comp/env";
	/**
	 * Expiry passed to the cache store, in seconds as the name says, so 600 is ten minutes. It is
	 * protected and non-final, so a subclass can change it for every instance.
	 */
	protected static int SESSION_EXIRY_SEC = 600;
	private static final String SESSION_ISNEW = "session.isnew";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String NIL = "nil";
	/**
	 * Starts as "", so the static block's blank check passes and the lookup runs at class load.
	 */
	protected static String nodeNum = "";
	protected static Integer https_port = 0;
	protected CacheInterface cacheWrapper;
	/**
	 * This class never assigns the singleton, so getInstance returns null and logs an error until
	 * it is set elsewhere.
	 */
	protected static BaseSessionManager sessionManager = null;

	static {
		// Get Node ID from the JNDI environment
		if (nodeNum == null || "".equals(nodeNum.trim())) {

			try {
				InitialContext ic = MiddlewareValidationListener
						.getInitialContext();
				Context ctx = (Context) ic
						.lookup(JAVA_ENVN_VAR);
				// node.no comes from java:comp/env first. If the lookup fails, the trimmed node.no
				// system property is used, and if that is also absent the value is "1".
				nodeNum = (String) (String) ctx.lookup("node.no");
			} catch (NamingException nex) {
				logger.error("Unable to find jndi entry  for node.no, looking for the same in System.properties.", nex);

				nodeNum = System.getProperty("node.no");
				if (null == nodeNum) {
					nodeNum = "1";
					logger.error("[NOT AN ERROR just for INFO] : The property value for node.no has found "
										+ "neither in environment nor in system properties, so defaulting it to 1.");
				} else {
					nodeNum = nodeNum.trim();
					logger.error("[NOT AN ERROR just for INFO] : The property value for node.no in system properties,"
										+ " so the value is " + nodeNum);
				}
			}
		}
		// sechtno comes from JNDI as an Integer. If the lookup fails, the system property is
		// parsed, and a missing or zero value ends as 443.
		if (https_port == 0) {
			try {
				InitialContext ic = MiddlewareValidationListener
						.getInitialContext();
				Context ctx = (Context) ic
						.lookup(JAVA_ENVN_VAR);
				https_port = (Integer) (Integer) ctx.lookup("sechtno");
			} catch (NamingException nex) {
				logger.error("Unable to find jndi entry  for sechtno, looking for the same in System.properties.", nex);

				String httpPort = System.getProperty("sechtno");

				if (httpPort != null && httpPort.trim().length() > 0) {
					https_port = new Integer(httpPort.trim());
					logger.error("[NOT AN ERROR just for INFO] : The property value for sechtno "
										+ "in system properties, so the value is " + https_port);
				}
				if (https_port == 0) {
					logger.error("The property value for sechtno has found neither"
										+ " in environment nor in system properties, so defaulting it to 443.");
					https_port = 443;
				}
			}
		}

	}

	public static BaseSessionManager getInstance() {
		if (sessionManager == null)
			logger.error("SessionManager has not been instantiated, verify if the filters are properly configured.");
		return sessionManager;
	}

	/**
	 * The method to recreate the cacheid.it will be invoked when no
	 * session/cache data exists against the client (post application purge or
	 * server reboot).server can recreate new cache and associate it to that
	 * user request.
	 * 
	 * Args:request - ServletRequest Returns: NA
	 */
	public void recreateCache(HttpServletRequest request) {
		// A null request is ignored.
		if (request == null)
			return;
		String key = (String) request.getAttribute("cacheid");
		// The old entry is deleted before a new id is assigned, so stale data under the old key is
		// dropped. This step is skipped when there is no key or no cache.
		if (null != key && null != cacheWrapper) {
			cacheWrapper.delete(key);
		}
		request.setAttribute("cacheid", getCacheID());
		// The cookie is written only when both wrapper types are present. Otherwise the new id
		// exists only as a request attribute.
		if (request instanceof KHttpServletRequestWrapper) {
			HttpServletResponse response = ((KHttpServletRequestWrapper) request).getResponse();
			if (response instanceof KHttpServletResponseWrapper) {
				((KHttpServletResponseWrapper) response).addCacheIdCookie();
			}
		}
	}

	public String getCacheID() {
		// The node number is prefixed to a random UUID: node "2" gives "2" followed by the
		// 36-character UUID.
		return (getNodeNumber() + "" + UUID.randomUUID().toString());
	}

	protected void cleanUpSession(HttpSession httpSession) {
		if (isDebug)
			logger.debug("Func ENTRY POINT - SessionManager.cleanUpSession()");

		if (null != httpSession) {
			if (isDebug)
				logger.debug("Invalidating httpsession.....");
			// Invalidation discards all attributes, so exit copies them to the cache before
			// calling this.
			httpSession.invalidate();
			if (isDebug)
				logger.debug("httpsession Invalidation completed successfully");
		}
		httpSession = null;
		if (isDebug)
			logger.debug("Func EXIT POINT - SessionManager.cleanUpSession()");
	}

	public boolean entry(KHttpServletRequestWrapper request) {

		if (isDebug)
			logger.debug("-------------------------START<SessionManager.entry()>--------------------------------");

		// The id sent by the client is preferred. A blank value or the literal nil falls back to a
		// cacheid attribute already on the request.
		String cacheid = request.getCacheIdFromClient();

				if(null == cacheid || "".equals(cacheid.trim()) || NIL.equals(cacheid))
				{
				cacheid = (String) request.getAttribute("cacheid");
				}
				if(null!=cacheid && !"".equals(cacheid.trim()) && !NIL.equals(cacheid))
				{

			if (isDebug)
				if((MiddlewareValidationListener.getKeyList()).contains("cacheid")){
					// Values whose key is in the listener's key list are logged through
					// maskString; other values are logged as they are.
					logger.debug("CachedID in request parameter: "+MiddlewareUtils.maskString(cacheid));
				}else{
					logger.debug("CachedID in request parameter: "+cacheid);
				}


			// Cached data found: the id is kept, and expire.session and session.isnew are both
			// false.
			boolean exists = populateSession(cacheid, request);

			if (exists) {
				request.setAttribute("cacheid", cacheid);
				request.setAttribute("expire.session", FALSE);
				request.setAttribute(SESSION_ISNEW, FALSE);
				if (isDebug)
					if((MiddlewareValidationListener.getKeyList()).contains("cacheid")){
						logger.debug("Data exists in cache for cacheid: "+MiddlewareUtils.maskString(cacheid));
					}else{
						logger.debug("Data exists in cache for cacheid: "+cacheid);
					}
			} else {
				// An id was sent but the cache holds nothing or an empty map. A new id is issued,
				// and expire.session=true tells later code the earlier session is gone.
				recreateCache(request);
				request.setAttribute("expire.session", TRUE);
				request.setAttribute(SESSION_ISNEW, TRUE);
				if((MiddlewareValidationListener.getKeyList()).contains("cacheid")){
					logger.debug("No data exists. created new Cache ID: "+MiddlewareUtils.maskString(String.valueOf(request.getAttribute("cacheid"))));
				}else{
					logger.debug("No data exists. created new Cache ID: "+request.getAttribute("cacheid"));
				}
			}
		} else {
			// No usable id at all: a new id is issued with session.isnew=true but
			// expire.session=false, since nothing expired.
			recreateCache(request);
			request.setAttribute(SESSION_ISNEW, TRUE);
			request.setAttribute("expire.session", FALSE);
			if (isDebug)
				if((MiddlewareValidationListener.getKeyList()).contains("cacheid")){
					logger.debug("Created cacheid: "+MiddlewareUtils.maskString(String.valueOf(request.getAttribute("cacheid"))));
				}else{
				logger.debug("Created cacheid: "+request.getAttribute("cacheid"));
				}

		}
		// These attributes are set on every path, and the method always returns true.
		request.setAttribute("node.no", nodeNum);
		request.setAttribute("sechtno", https_port);
		if (isDebug)
			logger.debug("---------------------------END<SessionManager.entry()>--------------------------------");
		return true;
	}

	public void exit(KHttpServletRequestWrapper request,
			KHttpServletResponseWrapper response) {

		if (isDebug)
			logger.debug("-------------------------START<SessionManager.exit()>--------------------------------");

		HttpSession httpSession = request.getSession(false);

		if(null!=httpSession)
		{
			// The cacheid cookie is added on every response that has a session, including after
			// recreateCache has replaced the id.
			response.addCacheIdCookie();
			Enumeration enumeration = httpSession.getAttributeNames();
			HashMap cMap = new HashMap();

			while (enumeration.hasMoreElements())	{
				String ckey = (String) enumeration.nextElement();
				Object value = httpSession.getAttribute(ckey);
				cMap.put(ckey, value);


				if(isDebug){
					if((MiddlewareValidationListener.getKeyList()).contains(ckey)){						 
						logger.debug("populating Hashmap(memcache) with key and value from httpsession -"+" key : "
								+ ckey+ " value: "+MiddlewareUtils.maskString(String.valueOf(value)));						
					}else{
						logger.debug("populating Hashmap(memcache) with key and value from httpsession -"+" key : "
								+ ckey+" value: "+value);
					}
				}
			}//end loop

			// The map is stored before the session is invalidated. Each request therefore ends
			// with no live HttpSession, and the cache holds the data for the next entry.
			store2Cache(cMap, request);
			cleanUpSession(httpSession);
			cMap = null;         
		} 
		else
		{
			String cacheID=(String) request.getAttribute("cacheid");	
			if((MiddlewareValidationListener.getKeyList()).contains("cacheid")){
				logger.debug("session is null and deleting cacheId from memcache "+MiddlewareUtils.maskString(String.valueOf(cacheID)));	
			}else{
				logger.debug("session is null and deleting cacheId from memcache "+cacheID);
			}
			// When there is no session at the end of the request, the stored map is removed. The
			// next request with this id then gets a new id with expire.session=true.
			cacheWrapper.delete(cacheID);
		}

		if (isDebug)
			logger.debug("-------------------------START<SessionManager.exit()>--------------------------------");
	}
	protected boolean populateSession(String key, HttpServletRequest request) {
		if (isDebug)
			logger.debug("-------------------------START<SessionManager.populateSession()>--------------------------------");
		HashMap cMap = null;
		boolean exists = false;
		if (cacheWrapper != null) {

			// A missing or empty map counts as no data. Only when data exists does
			// getSession(true) create a session to receive the attributes.
			cMap = (HashMap) cacheWrapper.retrieve(key);

			if (cMap != null && cMap.size()>0) {

				HttpSession httpSession = request.getSession(true);				

				if (httpSession != null) {
					Set keySet = cMap.keySet();
					Iterator itr = keySet.iterator();

					while (itr.hasNext()) {
						String ckey = (String) itr.next();
						Object value = cMap.get(ckey);
						httpSession.setAttribute(ckey, value);
						if(isDebug){
							if((MiddlewareValidationListener.getKeyList()).contains(ckey)){
								logger.debug("Populating http session from memcache with key: " + ckey
										+ " and value: " +MiddlewareUtils.maskString(String.valueOf(value)));

							}else{
								logger.debug("Populating http session from memcache with key: " + ckey
										+ " and value: " + value);
							}
						}

					}
					exists = true;
				}
			}
		}
		cMap = null;
		if (isDebug)
			logger.debug("---------------------------END<SessionManager.populateSession()>--------------------------------");
		return exists;
	}

	protected void store2Cache(HashMap cMap, HttpServletRequest request) {
		if (isDebug)
			logger.debug("Func ENTRY POINT - SessionManager.store2Cache()");

		String cacheID = (String) request.getAttribute("cacheid");

		if (cacheWrapper != null) {
			// When cacheWrapper is null nothing is stored, and the session data is lost once exit
			// invalidates the session.
			cacheWrapper.store(cacheID, cMap, SESSION_EXIRY_SEC);
		}
		if (isDebug)
			logger.debug("Func EXIT POINT - SessionManager.store2Cache()");
	}

	public static String getNodeNumber() {
		return nodeNum;
	}

	public static Integer getHttpsPortNumber() {
		if (isDebug) {
			logger.debug("Https Port Value : "+https_port);
		}
		return https_port;
	}

}
