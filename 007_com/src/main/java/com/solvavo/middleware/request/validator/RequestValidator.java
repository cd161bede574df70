/*
 * Contract for validating a parsed request and setting the service id it resolves to.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.request.parser.RequestData;

public interface RequestValidator {
	
	void validateRequestAndSetServiceId(RequestData reqData) throws MiddlewareException;

}
