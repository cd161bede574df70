/*
 * Servlet filter mapped to every URL that adds CORS response headers before the rest of the filter
 * chain runs, and turns unexpected failures in the chain into a JSON body. doFilter first sets up
 * the diagnostic request log bean, then checks the CORS_ENABLED setting; when that setting is not
 * true, the request simply passes through. Otherwise doBeforeProcessing reads several server
 * properties through ConfigUtility to choose the Access-Control-Allow-Origin value, using
 * whiteListAllowOriginHeader for ECHO mode. It then adds the credentials, Vary, allowed-headers
 * and allowed-methods entries. The headers go in before chain.doFilter, so they are present before
 * any downstream code can commit the response.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet Filter implementation class AddAdditionalResponseHeaderAttribute
 */
@IntegrationCustomFilter(filterOrder=10,urlPatterns = { "/*" })
public class AddAdditionalResponseHeaderAttribute implements Filter {
    
    private static final Logger LOGGER = Logger.getLogger(AddAdditionalResponseHeaderAttribute.class);

    // The filter configuration object we are associated with. If this value is null, this filter instance is not currently
    // configured.
    private FilterConfig filterConfig = null;
    
    /**
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
        // do nothing here.
    }

    // Uses addHeader throughout, so a header that the container or an earlier filter has already
    // set gets an extra value rather than being replaced.
    private void doBeforeProcessing(ServletRequest request, HttpServletResponse hsr) throws IOException, ServletException {
        
        LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:DoBeforeProcessing - adding \nAccess-Control-Allow-Origin : *\nAccess-Control-Allow-Headers : Content-Type");

        HttpServletRequest req = (HttpServletRequest) request;

        // This property picks the origin mode. NONE skips every CORS header, ALL (the default)
        // sends the wildcard, ECHO returns the request Origin filtered by the whitelist, and any
        // other value is sent as given as the single allowed origin. The three mode names are
        // compared ignoring case.
        String allowOriginPropValue = ConfigUtility.getProperty("KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN", "ALL");
        if (!"NONE".equalsIgnoreCase(allowOriginPropValue)) {
            /*
             * never add more Access-Control-Allow-Origin value(s) in a header
             * i.e "single origin", in other words either  "null"/"*" -> non secure, 
             * general public value/ or a particular domain
             * if none the following steps are skipped 
             */
            String allowOriginHeaderValue = allowOriginPropValue;
            if ("ALL".equalsIgnoreCase(allowOriginPropValue)) {
                allowOriginHeaderValue = "*";
            } else if ("ECHO".equalsIgnoreCase(allowOriginPropValue)) {
                String originReqHeader = req.getHeader("Origin");
                String whiteListDomains = ConfigUtility.getProperty("KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST", "");
                // The result can be null, for example when the Origin is not on the list; the
                // blank check below then leaves the Allow-Origin header out.
                allowOriginHeaderValue = whiteListAllowOriginHeader(originReqHeader, whiteListDomains);
            }
            if (StringUtils.isNotBlank(allowOriginHeaderValue)) {
                hsr.addHeader("Access-Control-Allow-Origin", allowOriginHeaderValue);
            }

            // Credentials and Vary are added for any value other than the wildcard, including a
            // null or blank origin. NONE is matched case-sensitively here, unlike the origin mode.
            // For example, with the defaults in ECHO mode and a whitelisted Origin, the response
            // gets Allow-Credentials: true and Vary: Origin.
            if (!"*".equals(allowOriginHeaderValue)) {
                String allowCredentialsHeader = ConfigUtility.getProperty("KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS", "true");
                if (!"NONE".equals(allowCredentialsHeader)) {
                    hsr.addHeader("Access-Control-Allow-Credentials", allowCredentialsHeader);
                }
                String varyHeader = ConfigUtility.getProperty("KONY_SERVER_ACCESS_CONTROL_VARY_HEADER", "Origin");
                if (!"NONE".equals(varyHeader)) {
                    hsr.addHeader("Vary", varyHeader);
                }
            }
            
            // The requested header names are sent back as the allowed headers; when the request
            // names none, Access-Control-Allow-Headers is left out.
            String accessControlRequestHeaders = req.getHeader("Access-Control-Request-Headers");
            if (StringUtils.isNotBlank(accessControlRequestHeaders)) {
                hsr.addHeader("Access-Control-Allow-Headers", accessControlRequestHeaders);
            }
            hsr.addHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, TRACE, OPTIONS, PUT, DELETE, PATCH");
        }
    }
    
    /**
     * This function determines the header value for "Access-Control-Allow-Origin" property
     * This will be used in the case of "ECHO" mode in konyserver properties.
     * whiteListDomains is a comma seperated property
     * @param originReqHeader
     * @param whiteListDomains
     * @return String
     * 
      */
    public String whiteListAllowOriginHeader(String originReqHeader, String whiteListDomains) {
        // A blank whitelist or a blank Origin returns the Origin unchanged, so an empty whitelist
        // lets any Origin through and a missing Origin gives null. Otherwise the list is
        // lower-cased, split on commas and matched whole-entry against the lower-cased Origin, and
        // a match returns the Origin in its original case. Example: whitelist "Alpha,beta" with
        // Origin "ALPHA" returns "ALPHA", while Origin "gamma" returns null. Entries are not
        // trimmed, so in "alpha, beta" the second entry is " beta" with its leading space.
        if (StringUtils.isNotBlank(whiteListDomains) && StringUtils.isNotBlank(originReqHeader)) {
            List<String> whiteListDomainsList = Arrays.asList(StringUtils.split(whiteListDomains.toLowerCase(), ","));
            return (whiteListDomainsList.contains(originReqHeader.toLowerCase()) ? originReqHeader : null);
        } else {
            return originReqHeader;
        }
    }

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:doFilter() -- start");
        // The log bean is set up for every request, whether or not CORS handling is on.
        DiagnosticLogService.initDeviceRequestResponseLogBean(request);
        // Only the value true, ignoring case, enables CORS handling; a missing setting defaults to
        // enabled.
        if ("true".equalsIgnoreCase(ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.CORS_ENABLED.name(), "true"))) {
            HttpServletResponse hsr = (HttpServletResponse) response;
            doBeforeProcessing(request, hsr);

            try {
                chain.doFilter(request, hsr);
            } catch (Throwable t) {
                LOGGER.error("Exception found in AddAdditionalResponseHeaderAttribute filter chain.", t);
                DataAccessException dae = null;
                // Servlet and IO exceptions are rethrown unchanged to the container; any other
                // Throwable, including runtime exceptions and errors, is wrapped in a
                // DataAccessException and written out as JSON.
                if (t instanceof ServletException || t instanceof IOException) {
                    throw t;
                } else {
                    dae = new DataAccessException(t);
                }

                PrintWriter out = null;
                HttpServletResponse httpServletResponse = (HttpServletResponse) response;
                // The failure is reported with status 200 and the exception's JSON as the body, so
                // a client has to inspect the body, not the status, to see the error.
                JSONObject jsonObject = dae.getJson(null);
                httpServletResponse.setStatus(200);
                String responseString = jsonObject.toString();
                out = response.getWriter();
                out.print(responseString);
                LOGGER.error("error", t);
            }
        } else {
            // With CORS disabled the chain runs without the try/catch, so any failure reaches the
            // container unchanged.
            chain.doFilter(request, response);
        }
        LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:doFilter() -- end");
    }

    /**
     * @return the filterConfig
     */
    public FilterConfig getFilterConfig() {
        return this.filterConfig;
    }

    /**
     * @param filterConfig
     *            the filterConfig to set
     */
    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig fConfig) {
        LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:Initializing filter");
        // Only stores the config; no init parameters are read, and the CORS settings are fetched
        // again through ConfigUtility on every request.
        this.filterConfig = fConfig;
    }
}
