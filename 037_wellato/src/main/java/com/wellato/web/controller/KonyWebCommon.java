/*
 * Chooses the page URL a web request is forwarded to. processDoRequest fetches the app config
 * stored on the request and sets UTF-8 encoding. processSpaRequests then sends non-mobile clients
 * to "desktopweb" when allowed, or matches the device's spa markup against the configured spa
 * list, falling back to "desktopweb". navigateToSPA builds the "<markup>/index" result and leaves
 * the request parameters as JSON in a request attribute. A blank result becomes a
 * ChannelNotFoundException.
 */
package com.wellato.web.controller;

import com.google.gson.JsonObject;
import com.wellato.web.KonyAppConfig;
import com.wellato.web.device.DeviceDetails;
import com.wellato.web.device.DeviceIdentifier;
import com.wellato.web.device.DeviceIdentifierHeaderCapabilities;
import com.wellato.web.exception.ChannelNotFoundException;
import com.wellato.web.util.DeviceCommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KonyWebCommon {

    private static final Logger LOGGER = Logger.getLogger(KonyWebCommon.class);
    private ServletContext context;

    public String processDoRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        KonyAppConfig konyAppConfig = getAppConfigFromRequest(request);
        // Runs before the try block, so a missing config is not recorded as "GenericException".
        checkForAppConfig(konyAppConfig);

        // Must come before any parameter read, because the servlet API ignores a request encoding
        // set after parameters are parsed.
        setCharacterEncoding(request, response);

        try {

            if (StringUtils.isBlank(konyAppConfig.getSpa())) {
                throw new ChannelNotFoundException();
            }

            String url = processSpaRequests(request, response, konyAppConfig);

            // An empty string means no channel matched and desktopweb is off, reported as "404".
            if (StringUtils.isBlank(url)) {
                throw new ChannelNotFoundException("404");
            }

            return url;

        } catch (Exception e) {
            // The exception is stored on the request before rethrowing, so code handling the
            // rethrown error can still read it from the request.
            LOGGER.error("Error while processing spa request", e);
            request.setAttribute("GenericException", e);
            throw e;
        }
    }

    private KonyAppConfig getAppConfigFromRequest(HttpServletRequest request) {

        return (KonyAppConfig) request.getAttribute("konyappconfig");
    }

    private void checkForAppConfig(KonyAppConfig konyAppConfig) throws ServletException {

        // Throw exception if Kony App Config is null. App is not properly initialized without it.
        if (konyAppConfig == null) {
            LOGGER.fatal("Kony Application Config is null. App is not properly Initialized");
            throw new ServletException(
                    " App is not properly initialized. Kony App Config is null. Try restarting the server");
        }
    }

    private void setCharacterEncoding(HttpServletRequest request, HttpServletResponse response)
            throws UnsupportedEncodingException {

        // An encoding the client declared is kept; UTF-8 is only a default.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("utf-8");
        }

        response.setContentType("text/html;");
        response.setCharacterEncoding("utf-8");
    }

    protected String processSpaRequests(HttpServletRequest request, HttpServletResponse response,
            KonyAppConfig konyAppConfig) throws ServletException, IOException {
        /** SPA Integration **/
        DeviceIdentifierHeaderCapabilities capabilities = DeviceCommonUtils.buildCapabilitesFromRequest(request);
        // When desktopweb is enabled, non-mobile clients skip device detection entirely.
        if (konyAppConfig.isDwSupported() && !DeviceCommonUtils.isMobileDevice(capabilities)) {
            return navigateToSPA(request, response, "desktopweb");
        }

        DeviceDetails deviceDetails = processPreferredML(request, konyAppConfig);
        String deviceUrl = processMobileAndTabletReq(request, response, konyAppConfig, deviceDetails);

        if (StringUtils.isNotBlank(deviceUrl)) {
            return deviceUrl;
        } else {
            // no device channel matched; fall back to desktop web when supported
            return konyAppConfig.isDwSupported() ? navigateToSPA(request, response, "desktopweb") : "";
        }
    }

    private DeviceDetails processPreferredML(HttpServletRequest request, KonyAppConfig konyAppConfig) {

        return DeviceIdentifier.identifyPreferredMarkup(request, konyAppConfig.getDeviceDBLookup());
    }

    private String processMobileAndTabletReq(HttpServletRequest request, HttpServletResponse response,
            KonyAppConfig konyAppConfig, DeviceDetails deviceDetails) throws ServletException, IOException {

        String channel = "";

        // check for device
        if (deviceDetails != null) {
            if (deviceDetails.getSpaMarkup() != null) {
                String preferredML = deviceDetails.getSpaMarkup();
                // Substring test: with spa "alpha,beta" a markup of "beta" matches and yields
                // "beta/index".
                if (konyAppConfig.getSpa().contains(preferredML)) {
                    channel = navigateToSPA(request, response, preferredML);
                }
            }
        }
        // Stays empty when the details, the spa markup or a match is missing, which makes
        // processSpaRequests fall back.
        return channel;
    }

    public String navigateToSPA(HttpServletRequest request, HttpServletResponse response, String preferredML)
            throws ServletException, IOException {

        // Passing false avoids creating a session; the "spa" marker is set only on a session that
        // already exists.
        HttpSession session = request.getSession(false);
        LOGGER.debug("Navigating to SPA");
        if (session != null) {
            session.setAttribute("spa", "spa");
        }

        String paramsJSON = getRequestParamsJSON(request);
        request.setAttribute("paramsJSON", paramsJSON);
        LOGGER.debug("paramsJSON: " + paramsJSON);

        String headersJSON = getRequestHeadersJSON(request);
        request.setAttribute("headersJSON", headersJSON);
        LOGGER.debug("headersJSON: " + headersJSON);

        // For example "desktopweb" yields "desktopweb/index".
        String url = preferredML + "/index";
        LOGGER.debug("Navigating to SPA with session: " + session + " to URL: " + url);

        return url;
    }

    public String getRequestParamsJSON(HttpServletRequest request) {

        JsonObject paramJson = new JsonObject();
        // Each parameter name appears once and getParameter returns only its first value, so
        // ?a=1&a=2&b=x gives {"a":"1","b":"x"}; no parameters give {}.
        request.getParameterMap().keySet().stream().forEach(key -> paramJson.addProperty(key, request.getParameter(key)));
        return paramJson.toString();
    }

    public String getRequestHeadersJSON(HttpServletRequest request) {
        return "";
    }

    public List<String> converStringArrayToList(String excludeList) {

        return null;
    }

    private void setServletContext(ServletContext scontext) {
        this.context = scontext;
    }

    public ServletContext getServletContext() {
        return context;
    }

    /**
     * Returns this so the context can be set while constructing, as in new
     * KonyWebCommon().withServletContext(ctx).
     */
    public KonyWebCommon withServletContext(ServletContext scontext) {

        setServletContext(scontext);
        return this;
    }

}
