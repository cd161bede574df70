package com.solvavo.middleware.common;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * This URLProvider interface should be implemented for allowing the user to manipulate the
 * resource URL based on the user requirement in runtime. For example, URL of the resource has been configured
 * as https://services.example:port/virtuos/getcust (Environment - DEV). Now URL has to be MODIFIED according to
 * the custom values like customernumber (custnum) , referenceID(refid), api key etc., Here the new Url will be 
 * https://services.example:port/virtuos/getCustomerDetails?custnum=123&refid=555&apikey=somevalue.
 * 
 *
 */
public interface URLProvider extends URLProvider2{
    
    /**
     * Returns the URL to use for this request, given the configured one, e.g. adding query
     * parameters such as custnum=123.
     */
    String execute(String url, DataControllerRequest request);
    
    /**
     * Default that ignores service, model and interceptor params, so older implementors only see
     * the URL and request.
     */
    public default String execute(String url,Service service, Map model, DataControllerRequest request,
    		Map outputInterceptorParams) {
    	return execute(url,request);
    }
}
