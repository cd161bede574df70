/*
 * Rejects requests whose parameter names or values an AntiSamy policy flags, or whose server name
 * or cacheid, formid, cat or pfi values hold angle brackets, by throwing ServletException before
 * the chain runs. init builds the shared AntiSamy instance from a policy file, and doFilter uses
 * it for every scan, so init must succeed before any request is filtered. The file name comes from
 * the filter's init parameter, replaced by a configured property when that is set, and is resolved
 * under the middleware home boot config folder.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

/**
 * Framework Filter used as base Filter for XSS made out of AntiSamy OPEN Source Utility. 
 * 
 *
 */
public class XSSFilter implements Filter {
    private static final Logger logger = Logger.getLogger(XSSFilter.class);

    private static final boolean isDebug = logger.isDebugEnabled();

    /**
     * Built by init and set to null by destroy; doFilter calls scan on it without a null check.
     */
    private AntiSamy antiSamy = null;
    
    private final String PARAM_CACHE_ID = "cacheid";
    private final String PARAM_FORM_ID = "formid";
    private final String PARAM_CAT = "cat";
    private final String PARAM_PFI = "pfi";
    
	public void doFilter(ServletRequest request, ServletResponse response,
	 			FilterChain chain) throws IOException, ServletException {
		
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        KHttpServletRequestWrapper requestWrapper = (request instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) request :
                                                     new KHttpServletRequestWrapper((HttpServletRequest) request);
		
		// Holds only the result of the latest scan, so the debug listing below shows just the
		// errors of the scan that stopped the loop.
		CleanResults cr = null;
		// Running total of AntiSamy errors over all scans; as soon as it is above zero the loops
		// stop and the request is rejected.
		int no= 0;
		try {
			String serverName = requestWrapper.getServerName();
			if ((serverName != null) && (serverName.indexOf("<") != -1 || serverName.indexOf(">") !=-1)){
				if(isDebug){
					logger.debug("invalid characters like '<' or '>' in the value of serverName - filtered out for security reasons");
				}
				throw new ServletException("XSS Error occured while scanning request. Invalid input !!");
			}
			Enumeration en = requestWrapper.getParameterNames();
			while(en.hasMoreElements()){
				String key = (String)en.nextElement();
				
				// Names are scanned as well as values, so an offending parameter name rejects the
				// request before its values are looked at.
				cr = antiSamy.scan(key);
				no+=cr.getNumberOfErrors();
				if(no>0){
					break;
				}
				
				// Every value of a parameter with several values is checked.
				String[] values = requestWrapper.getParameterValues(key);
				// A key without values is still checked once, with a null value, which skips the
				// angle bracket test below.
				if (values == null) {
					values = new String[] { null };
				}
				for (int v = 0; v < values.length; v++) {
				String value = values[v];
				//the values of cacheid, formid, cat and pfi must not contain '<' or '>'
				if(value!=null &&  
						(PARAM_CACHE_ID.equalsIgnoreCase(key) ||
								PARAM_FORM_ID.equalsIgnoreCase(key) ||
								PARAM_CAT.equalsIgnoreCase(key) ||
								PARAM_PFI.equalsIgnoreCase(key) )){						
						// This test applies whatever the policy allows; for example formid=a<b is
						// rejected here even if AntiSamy would accept it.
						if (value.indexOf("<") != -1 || 
								value.indexOf(">") !=-1){
							if(isDebug){
								logger.debug("invalid characters like '<' or '>' in the value of " + key + " input param - filtered out for security reasons");
							}
							throw new ServletException("XSS Error occured while scanning request. Invalid input !!");
						}
				}
				
				cr = antiSamy.scan(value);
				no+=cr.getNumberOfErrors();
				if(no>0){
					break;
				}
				}
				// Needed because the inner break only leaves the loop over values, not the loop
				// over names.
				if(no>0){
					break;
				}
			}
		} catch (PolicyException ex) {
			if(isDebug){
				logger.debug(ex.getMessage(), ex);
			}
			throw new ServletException("XSS error occurred.");
		} catch (ScanException sx) {
			if(isDebug){
				logger.debug(sx.getMessage(), sx);
			}
			throw new ServletException("XSS error occurred.");
		}

		// no is nonzero only after a break, so cr is the scan that found the errors.
		if(no != 0){
			if(isDebug){
				logger.debug("Invalid input params - filtered out for security reasons");
				ArrayList errors = cr.getErrorMessages();				
				if(errors != null){
					for (int i =0; i <errors.size(); i++){
						logger.debug("Error : " + i +":" +errors.get(i));
					}
				} else {
					logger.debug("There are no erros from anti samy: " );
				}
			}
			throw new ServletException("XSS Error occured while serving request. Invalid input !!");
		}
		//
		//no malicious par ... continue further
		//
		chain.doFilter(requestWrapper, response);
	 }

    public void init(FilterConfig filterConfig) throws ServletException {
    	
    	//initializing the Anti_samy Policy
    	String fileName = filterConfig.getInitParameter("xssRuleConfigFileName");
    	// A non-null property takes precedence over the init parameter; an empty property then
    	// fails the check below.
    	String xssFilenameProp = ConfigUtility.getProperty("middleware.xssconfigfile");
    	if(xssFilenameProp != null){
    		fileName=xssFilenameProp;    		
    	}

    	if(fileName == null || fileName.length() == 0){
    		if(isDebug){
    			logger.debug("XSS Rules File Configuration is missing in XSS Filter");
    		}
    		throw new ServletException("XSS Rules File Configuration is missing in XSS Filter");
    	}
    	// The name is always treated as relative, for example rules.xml becomes MIDDLEWARE_HOME
    	// followed by /middleware/middleware-bootconfig/rules.xml.
    	fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() +"/middleware/middleware-bootconfig/"+fileName;
		
    	Policy po = null;
		try {
			po= Policy.getInstance(fileName);
		} catch (PolicyException ex) {
			if(isDebug){
				logger.debug(ex.getMessage(), ex);
			}
			throw new ServletException("XSS error occurred.");
		}
		antiSamy = new AntiSamy(po);
    }

    /**
     * After this, doFilter cannot scan until init runs again.
     */
    public void destroy() {
    	antiSamy= null;
    }

}
