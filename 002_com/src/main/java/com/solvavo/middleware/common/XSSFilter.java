/*
 * Servlet filter that checks each request with an XSSValidator built at init from an AntiSamy
 * policy file, then continues the chain.
 */
package com.solvavo.middleware.common;

import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.validator.html.AntiSamy;

public class XSSFilter extends AbstractFilter {


    private XSSValidator xssValidator;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // super.init must come first so the AbstractFilter exception handlers and servlet context
        // are set before the validator is built.
        super.init(filterConfig);
        xssValidator = new XSSValidator(loadAntiSamyFile());
    }

    public static AntiSamy loadAntiSamyFile() throws XssException {
        boolean enabled = CorsProperties.XSS_CHECK_ENABLED.getFromConfig();
        String xssFileName = CorsProperties.XSS_RULES_CONFIG_FILE.getFromConfig();
        // The enable flag and policy file name come from CorsProperties, and the file is looked up
        // in the middleware boot config directory.
        return XSSValidator.loadAntiSamyFile(enabled, ConfigPathUtil.getMiddlewareBootConfigDir(), xssFileName);
    }

    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws Exception {

        // If the check throws, the chain is not called and the AbstractFilter handlers produce the
        // response.
        xssValidator.doXSSCheck(request);

        filterChain.doFilter(request, response);
    }

    protected XSSValidator getXssValidator() {
        return xssValidator;
    }
}
