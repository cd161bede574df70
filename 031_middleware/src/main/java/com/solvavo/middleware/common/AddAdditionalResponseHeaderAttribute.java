package com.solvavo.middleware.common;

import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.util.Arrays;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 10, urlPatterns = { "/*" }, defaultFilter = true)
public class AddAdditionalResponseHeaderAttribute extends AbstractFilter {

    private static final Logger LOGGER = LogManager.getLogger(AddAdditionalResponseHeaderAttribute.class);

    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws Exception {

        boolean corsEnabled = CorsProperties.CORS_ENABLED.getFromConfig();
        if (corsEnabled) {
            doBeforeProcessing(request, response);
        }

        // The chain runs whether or not CORS headers were added; headers are set before it so they
        // precede any response output.
        chain.doFilter(request, response);

    }

    // Returns the Origin only if it is in the comma-separated whitelist, case-insensitively, and
    // null otherwise; if either value is blank, the Origin passes through unchanged, so an empty
    // whitelist echoes any origin. Example: whitelist "a.com,B.com" with origin "b.com" returns
    // "b.com".
    String whiteListAllowOriginHeader(String originReqHeader, String whiteListDomains) {

        if (StringUtils.isNotBlank(whiteListDomains) && StringUtils.isNotBlank(originReqHeader)) {
            if (Arrays.asList(StringUtils.split(whiteListDomains.toLowerCase(), ",")).contains(
                    originReqHeader.toLowerCase())) {
                return originReqHeader;
            }
            return null;
        }

        return originReqHeader;
    }

    private void doBeforeProcessing(HttpServletRequest request, HttpServletResponse response) {

        LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute: DoBeforeProcessing");

        final String allowOriginPropValue = CorsProperties.ACCESS_CONTROL_ALLOW_ORIGIN.getFromConfig();
        // "NONE" suppresses every CORS header, matched case-insensitively here.
        if (!"NONE".equalsIgnoreCase(allowOriginPropValue)) {

            String allowOriginHeaderValue = addAllowOriginHeader(request, response, allowOriginPropValue);

            addAccessControlHeaders(response, allowOriginHeaderValue);

            String accessControlRequestHeaders = request.getHeader("Access-Control-Request-Headers");
            if (StringUtils.isNotBlank(accessControlRequestHeaders)) {
                response.addHeader("Access-Control-Allow-Headers", accessControlRequestHeaders);
            }

            response.addHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, TRACE, OPTIONS, PUT, DELETE, PATCH");
        }

    }

	private void addAccessControlHeaders(HttpServletResponse response, String allowOriginHeaderValue) {

		// Skipped only for "*"; a null value from a rejected echo still gets these headers.
		if (!"*".equals(allowOriginHeaderValue)) {

			String allowCredentialsHeader = CorsProperties.ACCESS_CONTROL_ALLOW_CREDENTIALS.getFromConfig();
			// This "NONE" check is case-sensitive, unlike the one for Allow-Origin.
			if (!"NONE".equals(allowCredentialsHeader)) {
				response.addHeader("Access-Control-Allow-Credentials", allowCredentialsHeader);
			}

			String varyHeader = CorsProperties.ACCESS_CONTROL_VARY_HEADER.getFromConfig();
			if (!"NONE".equals(varyHeader)) {
				response.addHeader("Vary", varyHeader);
			}
		}
	}

	private String addAllowOriginHeader(HttpServletRequest request, HttpServletResponse response, final String allowOriginPropValue) {

		String allowOriginHeaderValue = allowOriginPropValue;

		if ("ALL".equalsIgnoreCase(allowOriginPropValue)) {
			allowOriginHeaderValue = "*";
		} else if ("ECHO".equalsIgnoreCase(allowOriginPropValue)) {
			String originReqHeader = request.getHeader("Origin");
			String whiteListDomains = CorsProperties.ALLOW_ORIGIN_ECHO_WHITELIST.getFromConfig();
			allowOriginHeaderValue = whiteListAllowOriginHeader(originReqHeader, whiteListDomains);
		}

		// A null or blank value, from a rejected or missing Origin, adds no Allow-Origin header.
		if (StringUtils.isNotBlank(allowOriginHeaderValue)) {
			response.addHeader("Access-Control-Allow-Origin", allowOriginHeaderValue);
		}

		return allowOriginHeaderValue;
	}

}
