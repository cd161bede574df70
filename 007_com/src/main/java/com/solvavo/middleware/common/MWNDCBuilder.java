/*
 * Builds the diagnostic context string for each HTTP request in a fixed order: app id, tenant,
 * request id, user agent, rcid, referer, country, locale, node number, session id with configured
 * session attributes, configured request values, remote address and forwarded IP.
 * MiddlewareValidationListener supplies the do-not-log names and the lists of extra session and
 * request keys. A null request yields an empty string.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;

import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class MWNDCBuilder extends AbstractNDCBuilder {
    
    public MWNDCBuilder() {
    }
    @Override
    public String buildNDC(ServletRequest request) {
        StringBuilder buf = new StringBuilder();
        HttpServletRequest req = (HttpServletRequest) request;
        
        if (req != null) {
            // getSession(true) creates a session when the request has none, so building the
            // context can itself start a session.
            HttpSession session = req.getSession(true);
            appendAppID(req, buf);
            Set<String> doNotLogList = MiddlewareValidationListener.getDoNotLogList();
            String tenantId = MiddlewareMBaasUtils.getMBAASTenantId();
            if(StringUtils.isNotBlank(tenantId) && !doNotLogList.contains("tenantId")){
                appendValue(buf, "tenantId", tenantId);
            }
            
            appendRequestId(buf, req);
            
            // UA, rcid and referer are logged as NA when absent. Country and locale, by contrast,
            // are left out when absent.
            if (!doNotLogList.contains("UA")) {
	            String userAgent = req.getHeader("user-agent");
	            userAgent = userAgent != null ? userAgent : "NA";
	            appendValue(buf, "UA", userAgent);
            }
            if (!doNotLogList.contains("rcid")) {
	            String rcid = req.getParameter("rcid");
	            rcid = rcid != null ? rcid : "NA";
	            appendValue(buf, "rcid", rcid);
            }
            if (!doNotLogList.contains("referer")) {
                String referer = req.getHeader("referer");
                referer = referer != null ? referer : "NA";
                appendValue(buf, "referer", referer);
            }
            
            // A mwcn parameter is saved in the session, and without one the session's earlier
            // value is used. For example, a request with mwcn=US makes later requests in the same
            // session log COUNTRY US too. The exclusion name is mwcn, though the logged label is
            // COUNTRY.
            String country = req.getParameter("mwcn");
            
            if (session!=null) {
            	if (country==null)
            		country = (String)session.getAttribute("mwcn");
            	else 
            		session.setAttribute("mwcn", country);
            }
            if (!doNotLogList.contains("mwcn")){
	            if(country != null){
	            	appendValue(buf, "COUNTRY", country);
	            }
            }
            if (!doNotLogList.contains("locale")) {
	            String locale=req.getParameter("locale");
	            if(locale != null){
	            	appendValue(buf, "LOCALE", locale);
	            }
            }
            
            if(isMemCacheEnabled() && !doNotLogList.contains("node.no")){
                String nodeNum = KonyAppFactory.getSessionManagerInstance(). getNodeNumber();
                if(nodeNum != null){
                	appendValue(buf, "node.no", nodeNum);
                }
            }              
            if(session != null){
                appendSessionID(request, buf);
                for(String s : MiddlewareValidationListener.getLogSpecificParamSession()) {
                	Object attribute;
                	if((attribute=session.getAttribute(s)) != null) {
                		appendValue(buf, s, attribute);
                	}
                }
            }
            String param;
            // For each configured request key, a header wins over a parameter of the same name. A
            // key found in neither is left out.
            for(String s : MiddlewareValidationListener.getLogSpecificParamRequest()) {
            	if((param=req.getHeader(s)) != null) {
            		appendValue(buf, s, param);
            	} else if ((param=req.getParameter(s)) != null) {
            		appendValue(buf, s, param);
            	}
            }
        	if (!doNotLogList.contains("REMOTEADDRESS")) {
                appendValue(buf, "REMOTEADDRESS", request.getRemoteAddr());
        	}
            appendForwardedIP(request, buf);
        }
        
        String retString = buf.toString();
        buf.delete(0, buf.length());
        return retString;
    }
}
