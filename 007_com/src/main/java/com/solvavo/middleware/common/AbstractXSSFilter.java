package com.solvavo.middleware.common;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

/**
 * Base implementation class for Antisamy filter. This base class has a reference
 * to request wrapper which is being used to scan parameters of a request.
 * The wrapper is being used to get the contents which are getting broadcasted 
 * downstream and the original request stream will have the content of the original
 * stream which may not be valid.
 * 
 * The request wrapper is initialized in the getRequestWrapper(HttpServletRequest request)
 * which can be overriden by the implementation class.
 *
 */
public abstract class AbstractXSSFilter implements Filter	{

	private static final Logger LOGGER = Logger.getLogger(AbstractXSSFilter.class);

	private AntiSamy antiSamy = null;
	private final String PARAM_CACHE_ID = "cacheid";
	private final String PARAM_FORM_ID = "formid";
	private final String PARAM_CAT = "cat";
	private final String PARAM_PFI = "pfi";
	private final String SERVICE_ID = "serviceID";
	private final String APP_ID = "appID";
	private final String CHANNEL = "channel";

	/**
     * Loads the AntiSamy policy from the configured XSS rules file.
     * 
     * @throws ServletException
     */

    public void init(FilterConfig filterConfig) throws ServletException {
        String fileName = filterConfig.getInitParameter("xssRuleConfigFileName");
        // xssconfig filename can be overridden at runtime in konyproperties
        String xssFilenameProp = ConfigUtility.getProperty("middleware.xssconfigfile");
        if (xssFilenameProp != null) {
        	fileName = xssFilenameProp;
        }
        fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/" + fileName;
        if (fileName == null || fileName.length() == 0) {
            LOGGER.debug("XSS Rules File Configuration is missing in XSS Filter");
            throw new XssException("XSS Rules File Configuration is missing in XSS Filter");
        } else {
            Policy po = null;
            try {
            	po = Policy.getInstance(fileName);
            } catch (PolicyException ex) {
                LOGGER.debug(ex.getMessage(),ex);
                throw new XssException("XSS error occurred.");
            }
            antiSamy = new AntiSamy(po);
        }

    }

    /**
     * <p>
     * Method to process do-filter(ing) of the request and response.
     * 
     * Applies to all incoming request parameters (query params and form params)
     * and header values.
     * 
     * @param request
     * @param response
     * @param chain
     * 
     * @throws IOException
     * @throws ServletException
     */

    public void doFilter(ServletRequest request, ServletResponse response,
	    FilterChain chain) throws IOException, ServletException {

    	CleanResults cr = null;
    	int no = 0;
	//Set encoding type as UTF-8 if not set
	if (request.getCharacterEncoding() == null) {
		request.setCharacterEncoding("UTF-8");
	}
    	
	HttpServletRequest requestWrapper = (HttpServletRequest) request;
	HttpServletResponse resp = (HttpServletResponse) response;
	try {
		requestWrapper = getRequestWrapper(requestWrapper);
	} catch(com.solvavo.middleware.exceptions.MiddlewareException me){
		String errorMsg=ObjectServiceUtil.getErrorMsgByMiddlewareException(me);
		ObjectServiceUtil.sendResponse(errorMsg, resp);
		return;
	} catch(DataAccessException e){
		com.solvavo.middleware.dataobject.Result result = new com.solvavo.middleware.dataobject.Result();
		result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus",
				String.valueOf(e.getErrCode()), "int"));
		result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", e.getMessage(), "string"));
		String errorMsg = ResultToJSON.convert(result);
		ObjectServiceUtil.sendResponse(errorMsg, resp);
		return;
	}
	
	try {
		//server name should not have < or > in the string
		String serverName = requestWrapper.getServerName();
		if (serverName != null && (serverName.indexOf("<") != -1 || serverName.indexOf(">") != -1)){
					LOGGER
							.debug("invalid characters like '<' or '>' in the value of serverName "
									+ "- filtered out for security reasons");
					throw new XssException(
							"XSS Error occured while scanning request. Invalid input !!");
				}
			
			validateUri(requestWrapper.getRequestURI());
		for (Enumeration<?> en = requestWrapper.getParameterNames(); en
					.hasMoreElements();) {
				String key = (String) en.nextElement();

			cr = antiSamy.scan(key);
			if (cr != null) {
				no += cr.getNumberOfErrors();
			}
			if (no > 0) {
				break;
			}
				// The first value is read through getParameter, the later values of a repeated
				// parameter through getParameterValues.
				String[] values = requestWrapper.getParameterValues(key);
				int valueCount = values == null ? 1 : Math.max(1, values.length);
				for (int v = 0; v < valueCount && no == 0; v++) {
				String value = v == 0 ? requestWrapper.getParameter(key) : values[v];
			if(value != null) {
				if((PARAM_CACHE_ID.equalsIgnoreCase(key) || PARAM_FORM_ID.equalsIgnoreCase(key)
							|| PARAM_CAT.equalsIgnoreCase(key)|| PARAM_PFI.equalsIgnoreCase(key) || SERVICE_ID.equalsIgnoreCase(key)
							|| APP_ID.equalsIgnoreCase(key) || CHANNEL.equalsIgnoreCase(key))
						&& (value.indexOf("<") != -1 || value.indexOf(">") != -1)) {
						LOGGER
								.debug("invalid characters like '<' or '>' in the value of "
										+ key
										+ " input param - filtered out for security reasons");
						throw new XssException(
								"XSS Error occured while scanning request. Invalid input !!");
				} else {
					cr = antiSamy.scan(value);
				}
			}
			no = no + cr.getNumberOfErrors();
				}

			if (no > 0) {
				break;
			}

		}
		if (no == 0) {
				for (Enumeration<?> en = requestWrapper.getHeaderNames(); en
						.hasMoreElements();) {
					String key = (String) en.nextElement();

				cr = antiSamy.scan(key);
				if (cr != null) {
					no += cr.getNumberOfErrors();
				}
				if (no > 0) {
					break;
				}
					// The first value is read through getHeader, the later values of a repeated
					// header through getHeaders.
					Enumeration<?> hv = requestWrapper.getHeaders(key);
					List<?> headerValues = hv == null ? Collections.emptyList() : Collections.list(hv);
					int valueCount = Math.max(1, headerValues.size());
					for (int h = 0; h < valueCount && no == 0; h++) {
					String value = h == 0 ? requestWrapper.getHeader(key) : (String) headerValues.get(h);
				if (value != null) {
					if ((PARAM_CACHE_ID.equalsIgnoreCase(key) || PARAM_FORM_ID.equalsIgnoreCase(key)
								|| PARAM_CAT.equalsIgnoreCase(key)|| PARAM_PFI.equalsIgnoreCase(key) || SERVICE_ID.equalsIgnoreCase(key)
								|| APP_ID.equalsIgnoreCase(key) || CHANNEL.equalsIgnoreCase(key))
							&& (value.indexOf("<") != -1 || value.indexOf(">") != -1)) {
							LOGGER
									.debug("invalid characters like '<' or '>' in the value of "
											+ key
											+ " input param - filtered out for security reasons");
							throw new XssException(
									"XSS Error occured while scanning request. Invalid input !!");
					}else{
						cr = antiSamy.scan(value);
					}				
				}
				no = no + cr.getNumberOfErrors();
					}

				if (no > 0) {
					break;
				}
			}
		}
    	} catch (PolicyException ex) {
    		LOGGER.debug(ex.getMessage(), ex);
    		throw new XssException("XSS error occurred.");
    	} catch (ScanException sx) {
    		LOGGER.debug(sx.getMessage(), sx);
    		throw new XssException("XSS error occurred.");
    	}
    	if (no != 0 && cr != null) {
    		if (LOGGER.isDebugEnabled()) {
    		LOGGER
    				.debug("Invalid input params - filtered out for security reasons");
    		List<?> errors = cr.getErrorMessages();
    		if (errors != null) {
    			for (int i = 0; i < errors.size(); i++) {
    				LOGGER.debug("Error : " + i + ":" + errors.get(i));
    			}
    		} else {
    			LOGGER.debug("There are no erros from anti samy: ");
    		}
    		}
    		throw new XssException(
    				"XSS Error occured while serving request. Invalid input !!");
    	}
	
		
	chain.doFilter(requestWrapper, response);
    	
    }

	private void validateUri(String requestUri) throws ServletException {
		if (requestUri.indexOf("<") != -1 || requestUri.indexOf(">") != -1) {
			LOGGER
					.debug("invalid characters like '<' or '>' filtered out for security reasons for URI ");
			throw new XssException(
					"XSS Error occured while scanning request. Invalid input !!");
		}
	}

    /**
     * Method to get Request wrapper of an request to 
     * scan added/manipulated input data.
     * 
     * @param request
     * @return
     */
	protected abstract HttpServletRequest getRequestWrapper(HttpServletRequest request)throws MiddlewareException, DataAccessException;
    
    /**
     * Destroy method.
     */
    public void destroy() {
    	antiSamy = null;
    }
}
