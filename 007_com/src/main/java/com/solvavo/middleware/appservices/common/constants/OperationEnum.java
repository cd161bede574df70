/*
 * Names the object operations and maps HTTP methods onto them. getOpeationEnum matches by exact
 * constant name, while the two HTTP mappers resolve the method through MWConstants.HTTP_METHODS
 * and return the name of the matching record or binary operation.
 */
package com.solvavo.middleware.appservices.common.constants;

import com.solvavo.middleware.common.MWConstants;

public enum OperationEnum {

	get, create, update, delete, partialupdate, createBinary, updateBinary, deleteBinary,getBinary;
	
	public static OperationEnum getOpeationEnum(String operation) {
		for (OperationEnum operationEnum : OperationEnum.values()) {
			if(operationEnum.name().equals(operation)) {
				return operationEnum;
			}
		}
		return null;
	}
	
	public static String getObjectOperationByHttpmethod(String httpmethod) {
		MWConstants.HTTP_METHODS method = MWConstants.HTTP_METHODS.getHttpMethod(httpmethod);
		switch (method) {
		case GET:
			return get.name();
		case DELETE:
			return delete.name();
		case POST:
			return create.name();
		case PUT:
			return update.name();
		case PATCH:
			return partialupdate.name();
		default:
			// A method with no case here, such as HEAD, comes back as the original input string,
			// not as an operation name.
			return httpmethod;
		}
	}
	
	public static String getBinaryOperationByHttpmethod(String httpmethod){
		MWConstants.HTTP_METHODS method = MWConstants.HTTP_METHODS.getHttpMethod(httpmethod);
		switch(method){
		
		case GET:
			return getBinary.name();
		case DELETE:
			return deleteBinary.name();
		case POST:
			return createBinary.name();
		case PUT:
			return updateBinary.name();			
		// PATCH has no binary operation, so it falls to default and the given method string is
		// returned unchanged.
		default:
			return httpmethod;
		}
	}
}
