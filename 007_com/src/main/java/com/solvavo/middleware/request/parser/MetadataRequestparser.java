/*
 * Parses metadata URLs: it names the fourth and fifth path positions appID and objectID, sets no
 * operation name, and reports itself as a metadata request.
 */
package com.solvavo.middleware.request.parser;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class MetadataRequestparser extends AbstractRequestParser{
	@Override
	public List<String> getUrlKeysInorder() {
		return Arrays.asList("","","","appID","objectID");
	}
    
    @Override
    protected void setOperationName(RequestData requestData, HttpServletRequest httpServletRequest) {
    	
    }
    
    @Override
    public boolean isMetadataRequest() {
    	return true;
    }
	

}
