/*
 * Parses object-format requests, deriving the operation id from the requested HTTP method through
 * the object mapping in OperationEnum.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ObjectsRequestParser extends AbstractRequestParser {
    
	private static final Logger logger = Logger.getLogger(ObjectsRequestParser.class);
	
    @Override
    protected void setOperationName(RequestData requestData, HttpServletRequest httpServletRequest) {
    	// This reads the method after any override. A method with no object operation yields a
    	// null id, and with no id the base setPassthrough does no service lookup.
    	String method = requestData.getRequestedMethod();
    	OperationEnum operation = OperationEnum.getObjectOperationByHttpmethod(method);
    	String operationId = operation != null ? operation.name() : null;
    	logger.debug("operation id: "+operationId);
    	requestData.setOperationId(operationId);
    }

}
