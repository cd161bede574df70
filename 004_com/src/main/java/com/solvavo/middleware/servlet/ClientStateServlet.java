/*
 * Keeps a JSON object posted by a client in the shared cache and hands it back on a single later
 * GET. A POST parses the body, builds a key from the CLIENTSTATEID cookie id (or a new random
 * UUID) plus an optional suffix derived from the request's appID attribute, stores the text with a
 * 300-second expiry and sends the id back in a hand-built Set-Cookie header. A GET rebuilds the
 * same key from the cookie, writes the stored text, deletes the entry and expires the cookie. Both
 * methods report failures as a JSON body with an errmsg field and a matching status.
 */
package com.solvavo.middleware.servlet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * ClientStateServlet stores the client provided metadata in the server. The metadata is stored in the
 * configured cache and is identified by a unique id, which is returned to the client as a cookie.
 *
 * On a subsequent GET call this identifier is sent back via the cookies of the request, the stored
 * metadata is returned to the client and removed from the cache.
 *
 */
public class ClientStateServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ClientStateServlet.class);
    private static final String CLIENT_STATE_COOKIE = "CLIENTSTATEID";
    /**
     * Serves as both the cache expiry and the cookie Max-Age, so the stored data and the cookie
     * carrying its id are given the same 300-second lifetime.
     */
    private static final int DEFAULT_CACHE_EXPIRY_IN_SECONDS = 300;
    /**
     * Joins the cookie id and the app id suffix: id "abc" with suffix "XYZ" gives the key
     * "abc|XYZ".
     */
    private static final String CACHE_KEY_SEPERATOR = "|";
    /**
     * Key and value of the fixed body a successful POST returns, {"sampledata":"metadata saved in
     * server"}; the stored data is not echoed.
     */
    private static final String SAMPLE_KEY = "sampledata";
    private static final String SAMPLE_VALUE = "metadata saved in server";
    /**
     * Set once in init and shared by all requests; GET and POST reach the cache only through this
     * field.
     */
    private FabricCache<String, Object> fabricCache;

    @Override
    public void init() throws ServletException {
        LOGGER.D().debugLog(Logger.T, "Initializing ClientStateServlet.");
        // Requires a CacheDirector under "cacheDirector" in the servlet context before this
        // servlet starts; without it the cast yields null and getCache throws out of init.
        final CacheDirector cacheDirector = (CacheDirector) getServletContext().getAttribute("cacheDirector");
        this.fabricCache = cacheDirector.getCache();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            LOGGER.D().debugLog(Logger.T, "Processing GET call for ClientStateServlet.");
            // A request without the CLIENTSTATEID cookie falls through to the 400 below without
            // touching the cache.
            final Cookie cookie = getClientStateCookie(request);
            if (Objects.nonNull(cookie)) {
                // Must produce the same key the POST used, so the request needs the same appID
                // attribute as when the data was stored.
                final String cacheKey = getCacheKey(cookie.getValue(), request);
                LOGGER.D().debugLog(Logger.T, "Getting the data from cache with id: {}", cacheKey);
                final Object cacheData = fabricCache.retrieveFromCache(cacheKey);
                if (Objects.nonNull(cacheData)) {
                    LOGGER.D().debugLog(Logger.T, "Able to retrieve data from cache for key: {}", cacheKey);
                    // We should remove the cache after we are done reading it.
                    fabricCache.removeFromCache(cacheKey);
                    // Max-Age 0 in the header built below tells the client to drop the cookie,
                    // since the entry is gone and a second GET with this id would get 404.
                    cookie.setMaxAge(0);
                    setSecureIfHttps(request, cookie);
                    // setHeader replaces any Set-Cookie header already on the response; the header
                    // is built by hand so that SameSite can be included.
                    response.setHeader("Set-Cookie", buildClientStateCookie(cookie));
                    response.setContentType("application/json");
                    // The cache holds the JSON text written by doPost, so String.valueOf returns
                    // it unchanged as the body.
                    response.getWriter()
                            .write(String.valueOf(cacheData));
                    response.setStatus(HttpServletResponse.SC_OK);
                } else {
                    LOGGER.E().errorLog(Logger.T, "Client state not found in cache for given key: {}", cacheKey);
                    // Covers both an id that was never stored and an entry the cache no longer
                    // returns, for example one already read and removed by an earlier GET.
                    sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Client state not found in cache.");
                }
            } else {
                LOGGER.E().errorLog(Logger.T, "Cache key not found in request.");
                sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Cache key not found in request.");
            }
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred while getting the data from cache.", e);
            // Any exception, including a cache failure, becomes a 500 carrying the exception
            // message.
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.D().debugLog(Logger.T, "Processing POST call for ClientStateServlet.");
        try (final Reader reader = request.getReader()) {
            // The body is parsed before anything is cached, so a body that is not a JSON object
            // throws, ends in the 500 below, and nothing is stored.
            final String dataStoreInCache = getDataToStoreInCache(reader);
            Cookie existingClientStateCookie = getClientStateCookie(request);
            String randomId = null;
            // do not create a new cache id cookie if the request has the value in it
            if (Objects.nonNull(existingClientStateCookie)) {
                // Reusing the id means a repeated POST writes under the same key instead of
                // creating a second entry.
                randomId = existingClientStateCookie.getValue();
                LOGGER.D().debugLog(Logger.T, "Client state cookie found in request with value: {}.", randomId);
            } else {
                randomId = UUID.randomUUID()
                        .toString();
                // Only a new id needs a new Cookie object; a cookie found in the request is reused
                // and its attributes are overwritten below.
                existingClientStateCookie = new Cookie(CLIENT_STATE_COOKIE, randomId);
                LOGGER.D()
                        .debugLog(Logger.T, "Client state cookie not found in request. Using random GUID: {}.", randomId);
            }
            final String cacheKey = getCacheKey(randomId, request);
            LOGGER.D().debugLog(Logger.T, "Storing the data in cache with id: {}", cacheKey);

            fabricCache.insertIntoCache(cacheKey, dataStoreInCache, DEFAULT_CACHE_EXPIRY_IN_SECONDS);
            LOGGER.D().debugLog(Logger.T, "Stored the data in cache with id: {}", cacheKey);

            setSecureIfHttps(request, existingClientStateCookie);
            // Unlike the GET path, the POST cookie is always flagged HttpOnly and given the full
            // 300-second Max-Age.
            existingClientStateCookie.setHttpOnly(true);
            existingClientStateCookie.setMaxAge(DEFAULT_CACHE_EXPIRY_IN_SECONDS);
            response.setHeader("Set-Cookie", buildClientStateCookie(existingClientStateCookie));
            response.setContentType("application/json");
            setSampleResponse(response);
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred while storing the data in cache.", e);
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Uses the constant name with the cookie's value, Max-Age and flags, and always ends with
     * SameSite=None; id "abc", Max-Age 300, Secure and HttpOnly give "CLIENTSTATEID=abc;
     * Max-Age=300 ; Secure; HttpOnly; SameSite=None", with the space before the first semicolon
     * coming from the Max-Age part.
     */
    private String buildClientStateCookie(Cookie clientStateCookie) {
        final StringBuilder cacheIdCookie = new StringBuilder();
        cacheIdCookie.append(CLIENT_STATE_COOKIE + "=" + clientStateCookie.getValue() + "; Max-Age="
                + clientStateCookie.getMaxAge() + " ");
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
        JsonObject sampleJSOObject = new JsonObject();
        sampleJSOObject.addProperty(SAMPLE_KEY, SAMPLE_VALUE);
        response.getWriter()
                .write(String.valueOf(sampleJSOObject));
    }

    protected FabricCache<String, Object> getFabricCache() {
        return this.fabricCache;
    }

    /**
     * Re-serialises the parsed object, so the cached text is compact JSON; an empty or malformed
     * body, or a JSON array or primitive, makes this throw.
     */
    protected String getDataToStoreInCache(Reader reader) {
        return JsonParser.parseReader(reader)
                .getAsJsonObject()
                .toString();
    }

    /**
     * A blank suffix leaves the bare id, so "abc" stays "abc" when the request has no appID
     * attribute.
     */
    protected String getCacheKey(String randomId, HttpServletRequest request) {
        final String appIdHash = getHashOfAppId(request);
        return StringUtils.isBlank(appIdHash) ? randomId : randomId + CACHE_KEY_SEPERATOR + appIdHash;
    }

    // Mark the cookie secure unless the scheme is http
    protected void setSecureIfHttps(HttpServletRequest request, Cookie cookie) {
        if (!"http".equalsIgnoreCase(request.getScheme())) {
            cookie.setSecure(true);
        }
    }

    /**
     * Returns the Base64 text of EncryptDecryptText.encryptBytes applied to the appID attribute's
     * bytes, or an empty string when the attribute is absent; a GET finds the POST's entry only if
     * both calls produce the same text here.
     */
    private String getHashOfAppId(HttpServletRequest request) {
        if (request.getAttribute("appID") != null) {
            LOGGER.D().debugLog(Logger.T, "Computing hash for app id received from request.");
            String appId = String.valueOf(request.getAttribute("appID"));
            return Base64.getEncoder()
                    .encodeToString(EncryptDecryptText.encryptBytes(EncodeUtils.getBytes(appId)));
        }
        LOGGER.W().warnLog(Logger.T, "App id not present in request.");
        return StringUtils.EMPTY;
    }

    /**
     * Returns the first cookie named CLIENTSTATEID, or null when the request has no cookies or
     * none with that name.
     */
    private Cookie getClientStateCookie(HttpServletRequest request) {
        final Cookie cookies[] = request.getCookies();
        if (Objects.nonNull(cookies)) {
            for (Cookie cookie : cookies) {
                if (CLIENT_STATE_COOKIE.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * Status and content type are set before the body {"errmsg": message} is written.
     */
    private void sendErrorResponse(HttpServletResponse response, int httpStatusCode, String errorMessage)
            throws IOException {
        final JsonObject error = new JsonObject();
        error.addProperty("errmsg", errorMessage);
        response.setStatus(httpStatusCode);
        response.setContentType("application/json");
        response.getWriter()
                .write(error.toString());
    }
}
