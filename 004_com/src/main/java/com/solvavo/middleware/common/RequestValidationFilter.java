/*
 * Rejects CMS requests whose X-Kony-RequestId header contains anything other than ASCII letters,
 * digits and hyphens: it logs the value and throws XssException before the chain runs. Requests
 * without the header pass straight through.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@IntegrationCustomFilter(filterOrder = 210, servletNames = "CMS", defaultFilter = true)
public class RequestValidationFilter extends AbstractFilter {
    private static final String X_KONY_REQUEST_ID = "X-Kony-RequestId";
    /**
     * The pattern is anchored and needs at least one character, so an empty header value also
     * fails, while a value such as abc-123 passes.
     */
    private static final Pattern REQUEST_ID_ALLOWED_PATTERN = Pattern.compile("^[a-zA-Z0-9-]+$");
    private static final Logger LOGGER = Logger.getLogger(AbstractFilter.class);

    @Override
    protected void doFilterCore(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws Exception {

        String requestId = request.getHeader(X_KONY_REQUEST_ID);
        if (requestId != null) {
            Matcher matcher = REQUEST_ID_ALLOWED_PATTERN.matcher(requestId);
            if (!matcher.matches()) {
                String errorMsg = MessageFormat.format("Invalid format for requestId. {0}", requestId);
                LOGGER.E().errorLog(Logger.T, errorMsg);
                throw new XssException(errorMsg);
            }
        }
        chain.doFilter(request, response);

    }

}
