/*
 * Stores a JSON object that a client posts in a shared cache for five minutes and gives it back
 * once on a later GET, linking the two calls through the CLIENTSTATEID cookie. POST parses the
 * body, reuses the cookie's value or makes a random UUID, builds the cache key from that value
 * plus a suffix derived from the request's appID attribute, inserts the text and sets the cookie
 * with a Set-Cookie header built by hand. GET rebuilds the same key from its cookie and request,
 * writes the cached text, then removes the entry and expires the cookie, so a repeat GET gets 404.
 * init must run first, because both handlers use the cache it takes from the "cacheDirector"
 * context attribute. Failures become JSON bodies with an "errmsg" field.
 */
package com.solvavo.middleware.servlet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.Base64;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientStateServlet extends HttpServlet {
    
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger(ClientStateServlet.class);
    private static final String CLIENT_STATE_COOKIE = "CLIENTSTATEID";
    /**
     * Used both as the cache entry lifetime and as the cookie Max-Age, so the cookie and the
     * cached data share one 300-second lifetime.
     */
    private static final int DEFAULT_CACHE_EXPIRY_IN_SECONDS = 5 * 60; // 5 mins.
    private static final String CACHE_KEY_SEPERATOR = "|";
    private static final String SAMPLE_KEY = "sampledata";
    private static final String SAMPLE_VALUE = "metadata saved in server";
    
    /**
     * Set once in init and shared by every request this servlet instance handles.
     */
    private FabricCache<String, Object> fabricCache;
    
    @Override
    public void init() throws ServletException {
        LOGGER.debug("Initializing ClientStateServlet.");
        // The cast assumes the attribute holds a CacheDirector; if the attribute is missing, the
        // getCache call throws NullPointerException and init fails.
        final CacheDirector cacheDirector = (CacheDirector) getServletContext().getAttribute("cacheDirector");
        fabricCache = cacheDirector.getCache();
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            LOGGER.debug("Processing GET call for ClientStateServlet.");
            Cookie cookie = getClientStateCookie(request);
            
            if (cookie != null) {
                
                // The key must be built exactly as in doPost; if the appID attribute differs from
                // the one seen on the POST, the key differs and the lookup ends in 404.
                String cacheKey = getCacheKey(cookie.getValue(), request);
                LOGGER.debug("Getting the data from cache with id: {}", cacheKey);
                final Object cacheData = fabricCache.retrieveFromCache(cacheKey);
                
                if (cacheData != null) {
                    LOGGER.debug("Able to retrieve data from cache for key: {}", cacheKey);
                    //Remove from cache once data is fetched.
                    fabricCache.removeFromCache(cacheKey);
                    //Remove the cookie once data is fetched.
                    cookie.setMaxAge(0); //delete
                    // Any non-http scheme marks the expiring cookie Secure, matching how doPost
                    // set it.
                    setSecureIfHttps(request, cookie);
                    // setHeader replaces any Set-Cookie header already on the response; with
                    // Max-Age 0 the value reads "CLIENTSTATEID=<id>; Max-Age=0 ; SameSite=None" on
                    // plain http.
                    response.setHeader("Set-Cookie",buildClientStateCookie(cookie));
                    response.setContentType("application/json");
                    // The cached value is the compact JSON text stored by doPost, so it is written
                    // back unchanged.
                    response.getWriter().write(String.valueOf(cacheData));
                    response.setStatus(HttpServletResponse.SC_OK);
                } else {
                    LOGGER.error("Client state not found in cache for given key: {}", cacheKey);
                    sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Client state not found in cache.");
                }
            } else {
                LOGGER.error("Cache key not found in request.");
                sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Cache key not found in request.");
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred while getting the data from cache.", e);
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Processing POST call for ClientStateServlet.");
        try {
            try (Reader reader = request.getReader()) {
                // Throws if the body is malformed or is not a JSON object, for example an array;
                // the catch turns that into a 500 and nothing is cached.
                String dataStoreInCache = getDataToStoreInCache(reader);
                
                Cookie existingClientStateCookie = getClientStateCookie(request);
                String randomId = null;
                // Reusing the cookie's value makes a repeat POST write to the same cache key, and
                // the five-minute lifetime is given again.
                if (existingClientStateCookie != null) {
                    randomId = existingClientStateCookie.getValue();
                    LOGGER.debug("Client state cookie found in request with value: {}.", randomId);
                } else {
                    randomId = UUID.randomUUID().toString();
                    existingClientStateCookie = new Cookie(CLIENT_STATE_COOKIE, randomId);
                    LOGGER.debug("Client state cookie not found in request. Using random GUID: {}.", randomId);
                }
                
                String cacheKey = getCacheKey(randomId, request);
                LOGGER.debug("Storing the data in cache with id: {}", cacheKey);
                fabricCache.insertIntoCache(cacheKey, dataStoreInCache, DEFAULT_CACHE_EXPIRY_IN_SECONDS);
                LOGGER.debug("Stored the data in cache with id: {}", cacheKey);
                
                setSecureIfHttps(request, existingClientStateCookie);
                // HttpOnly is only set here; the expiring cookie that doGet sends back does not
                // carry it.
                existingClientStateCookie.setHttpOnly(true);
                existingClientStateCookie.setMaxAge(DEFAULT_CACHE_EXPIRY_IN_SECONDS);
                response.setHeader("Set-Cookie",buildClientStateCookie(existingClientStateCookie));
                response.setContentType("application/json");
                // The body is a fixed {"sampledata":"metadata saved in server"} object, not the
                // data that was stored.
                setSampleResponse(response);
                response.setStatus(HttpServletResponse.SC_OK);
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred while storing the data in cache.", e);
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        
    }
    
    /**
     * Builds the header text itself so SameSite can be added. Example for value "u1", 300 seconds,
     * over https: "CLIENTSTATEID=u1; Max-Age=300 ; Secure; HttpOnly; SameSite=None".
     */
    private String buildClientStateCookie(Cookie clientStateCookie) {
        StringBuilder cacheIdCookie = new StringBuilder();
        cacheIdCookie.append(CLIENT_STATE_COOKIE).append("=").append(clientStateCookie.getValue()).append("; ")
                .append("Max-Age=").append(clientStateCookie.getMaxAge()).append(" ");
        if (clientStateCookie.getSecure()) {
            cacheIdCookie.append("; Secure");
        }
        if (clientStateCookie.isHttpOnly()) {
            cacheIdCookie.append("; HttpOnly");
        }
        cacheIdCookie.append("; SameSite=None");
        return cacheIdCookie.toString();
    }
    
    private void setSampleResponse(HttpServletResponse response) throws IOException {
        final JsonObject sampleJSOObject = new JsonObject();
        sampleJSOObject.addProperty(SAMPLE_KEY, SAMPLE_VALUE);
        response.getWriter().write(String.valueOf(sampleJSOObject));
    }
    
    protected FabricCache<String, Object> getFabricCache() {
        return fabricCache;
    }
    
    /**
     * Gson re-serializes the parsed object in compact form, so whitespace in the posted body is
     * not kept.
     */
    protected String getDataToStoreInCache(Reader reader) {
        return JsonParser.parseReader(reader).getAsJsonObject().toString();
    }
    
    /**
     * Example: randomId "u1" and suffix "QUJD" give "u1|QUJD"; a blank suffix (no appID attribute)
     * gives just "u1".
     */
    protected String getCacheKey(String randomId, HttpServletRequest request) {
        String appIdHash = getHashOfAppId(request);
        return StringUtils.isBlank(appIdHash) ? randomId : randomId + CACHE_KEY_SEPERATOR + appIdHash;
    }
    
    /**
     * Any scheme other than "http" (case-insensitive), such as "https", sets Secure; the flag is
     * never cleared here.
     */
    protected void setSecureIfHttps(HttpServletRequest request, Cookie cookie) {
        if (!"http".equalsIgnoreCase(request.getScheme())) {
            cookie.setSecure(true);
        }
    }
    
    /**
     * Returns the Base64 text of the bytes EncryptDecryptText.encryptBytes yields for the appID
     * attribute's string form, or "" when the attribute is absent.
     */
    private String getHashOfAppId(HttpServletRequest request) {
        if (request.getAttribute("appID") != null) {
            LOGGER.debug("Computing hash for app id received from request.");
            String appId = String.valueOf(request.getAttribute("appID"));
            return Base64.getEncoder().encodeToString(EncryptDecryptText.encryptBytes(EncodeUtils.getBytes(appId)));
        } else {
            LOGGER.warn("App id not present in request.");
            return "";
        }
    }
    
    /**
     * Returns the first cookie named CLIENTSTATEID, or null when the request has no cookies or
     * none with that name.
     */
    private Cookie getClientStateCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (CLIENT_STATE_COOKIE.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }
    
    private void sendErrorResponse(HttpServletResponse response, int httpStatusCode, String errorMessage)
            throws IOException {
        final JsonObject error = new JsonObject();
        error.addProperty("errmsg", errorMessage);
        // Status and content type are set before the body is written, so they apply to this
        // response.
        response.setStatus(httpStatusCode);
        response.setContentType("application/json");
        response.getWriter().write(error.toString());
    }
}
