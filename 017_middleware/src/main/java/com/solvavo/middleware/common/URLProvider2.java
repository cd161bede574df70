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
public interface URLProvider2{
    
    /**
     * Full form that also receives the service definition, the model map and the output
     * interceptor params when building the URL.
     */
    public String execute(String url, Service service, Map model, 
            DataControllerRequest request, Map outputInterceptorParams);
}
