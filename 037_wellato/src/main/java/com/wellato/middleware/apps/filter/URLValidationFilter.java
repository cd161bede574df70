/*
 * When URL validation is on, this servlet filter checks each request's decoded URI and its
 * parameters, answering 403 on a validation failure. init parses the whitelist JSON once.
 * doFilterCore takes the app name from the URI. If the whitelist has an entry for that app, only
 * the map returned by the whitelist check gets the inclusion check; otherwise every request
 * parameter does.
 */
package com.wellato.middleware.apps.filter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.wellato.web.exception.URLValidationException;
import com.wellato.web.util.URLValidatorUtil;
import com.solvavo.middleware.common.AbstractFilter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class URLValidationFilter extends AbstractFilter {
    private static final Logger LOGGER = LogManager.getLogger(URLValidationFilter.class);

    /**
     * Starts as an empty object, so lookups find no app when validation is off or the JSON failed
     * to parse.
     */
    private JsonObject urlWhiteListConfig;
    private boolean urlValidationEnabled;

    public URLValidationFilter() {
        super();
        this.urlWhiteListConfig = new JsonObject();
        // Read only here, so both init and doFilterCore see the value fixed at construction.
        this.urlValidationEnabled = (boolean)URLValidationProperties.URL_VALIDATION_ENABLED.getFromConfig();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        try {
            if(this.urlValidationEnabled) {
                String urlWhiteListConfigStr = URLValidationProperties.URL_WHITELIST_CONFIG.getFromConfig();

                LOGGER.debug("Whitelist config JSON string received {}.", urlWhiteListConfigStr);
                this.urlWhiteListConfig = JsonParser.parseString(urlWhiteListConfigStr).getAsJsonObject();
            }
        } catch (JsonParseException exception) {
            // Logged and not rethrown, so the filter still starts with an empty whitelist and
            // every app gets the generic check.
            LOGGER.error("Whitelist JSON configuration parsing failed.", exception);
        }
    }

    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws Exception {
        LOGGER.debug("Inside doFilterCore of UrlValidationFilter class.");
        if(this.urlValidationEnabled) {
            LOGGER.debug("Url validation is enabled");
            // The URI is percent-decoded as UTF-8 before validation, but the app name below comes
            // from the raw URI.
            try {
                //Validate URL
                URLValidatorUtil.validate(URLDecoder.decode(request.getRequestURI(), String.valueOf(StandardCharsets.UTF_8)));

                //Find out app name from endpoint
                String appName = URLValidatorUtil.getAppName(request.getRequestURI(), request.getContextPath());

                if (this.urlWhiteListConfig.has(appName)) {
                    LOGGER.debug("{} is present in white list config.", appName);
                    JsonObject appWhitelistConfig = this.urlWhiteListConfig.get(appName).getAsJsonObject();
                    // This returned map, not the full parameter map, is what goes to the inclusion
                    // check.
                    Map<String, String[]> paramsNotWhitelisted = URLValidatorUtil.validateAgainstWhitelistConfig(request.getParameterMap(), appWhitelistConfig);
                    //Perform Inclusion
                    URLValidatorUtil.performGenericFileInclusionValidation(paramsNotWhitelisted);
                } else {
                    LOGGER.debug("{} is not present in white list config.", appName);
                    //Perform Inclusion
                    URLValidatorUtil.performGenericFileInclusionValidation(request.getParameterMap());
                }

            } catch (URLValidationException exception) {
                LOGGER.error("Error occurred while validation.", exception);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                // Returning skips the chain, so later filters and the servlet never see the
                // request.
                return;
            }
        }
        // Reached when validation is disabled or every check passed.
        filterChain.doFilter(request, response);
    }
}
