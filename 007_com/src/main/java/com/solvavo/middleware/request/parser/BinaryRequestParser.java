/*
 * Parses binary-format requests, deriving the operation id from the requested HTTP method through
 * the binary mapping in OperationEnum.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class BinaryRequestParser extends AbstractRequestParser {
	
	private static final Logger logger = Logger.getLogger(BinaryRequestParser.class);
    
    @Override
    protected void setOperationName(RequestData requestData, HttpServletRequest httpServletRequest) {
    	// This reads the method after any override has been applied. A method with no binary
    	// operation yields a null id, and the base setPassthrough looks up the service only when
    	// an operation id is present.
    	String method = requestData.getRequestedMethod();
    	OperationEnum operation = OperationEnum.getBinaryOperationByHttpmethod(method);
    	String operationId = operation != null ? operation.name() : null;
    	logger.debug("operation id: "+operationId);
    	requestData.setOperationId(operationId);
    }

}
