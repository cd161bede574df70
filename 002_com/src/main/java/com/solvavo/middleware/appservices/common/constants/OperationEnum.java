package com.solvavo.middleware.appservices.common.constants;

import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.request.builder.CreateOperationStrategy;
import com.solvavo.middleware.request.builder.DeleteOperationStrategy;
import com.solvavo.middleware.request.builder.OperationStrategy;
import com.solvavo.middleware.request.builder.UpdateOperationStrategy;

/**
 * Operation kinds for object and binary requests. Only update and delete override getStrategy, so
 * every other constant, get included, falls back to the create strategy.
 */
public enum OperationEnum {
	get,
	// read variants: by primary key, a batch of records, records updated since a time
	getbypk,
	getbatch,
	getupdated,
	create,
	update {
		@Override
		public OperationStrategy getStrategy(){
			return new UpdateOperationStrategy();
		}
	},
	delete {
		@Override
		public OperationStrategy getStrategy(){
			return new DeleteOperationStrategy();
		}
	},
	partialupdate,
	createBinary,
	updateBinary,
	deleteBinary,
	getBinary,
	custom;

	private String operationName;

	/**
	 * The custom operation name given to getCustom on the calling thread (the request's own);
	 * "custom" until getCustom is called there.
	 */
	private static final ThreadLocal<String> CUSTOM_OPERATION_NAME = ThreadLocal.withInitial(() -> custom.operationName);

	public OperationStrategy getStrategy(){
		return new CreateOperationStrategy();
	}

	/**
	 * By default the operation name is the constant name, for example "partialupdate".
	 */
	OperationEnum() {
		this.operationName = name();
	}

	OperationEnum(String operationName) {
		this.operationName = operationName;
	}
	
	/**
	 * Sets the name that custom gives on the calling thread only, so a request that calls this
	 * and then reads custom's name gets its own operation name, not another request's.
	 */
	public static OperationEnum getCustom(String operation) {
		CUSTOM_OPERATION_NAME.set(operation);
		return custom;
	}

	public String getOperationName() {
		return this == custom ? CUSTOM_OPERATION_NAME.get() : operationName;
	}

	/**
	 * The operation whose constant name is the given text, for example "partialupdate", or null
	 * when there is none.
	 */
	public static OperationEnum getOperation(String operation) {
		for (OperationEnum operationEnum : values()) {
			if (operationEnum.name().equals(operation)) {
				return operationEnum;
			}
		}
		return null;
	}

	/**
	 * PATCH maps to partialupdate. Any other method, or one that getHttpMethod does not recognise,
	 * returns null.
	 */
	public static OperationEnum getObjectOperationByHttpmethod(final String httpmethod) {
		MWConstants.HTTP_METHODS method = MWConstants.HTTP_METHODS.getHttpMethod(httpmethod);
		if (method != null) {
			switch (method) {
			case GET:
				return get;
			case DELETE:
				return delete;
			case POST:
				return create;
			case PUT:
				return update;
			case PATCH:
				return partialupdate;
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Binary operations have no PATCH mapping, so PATCH returns null here as an unknown method
	 * does.
	 */
	public static OperationEnum getBinaryOperationByHttpmethod(final String httpmethod) {
		MWConstants.HTTP_METHODS method = MWConstants.HTTP_METHODS.getHttpMethod(httpmethod);
		if (method != null) {
			switch (method) {
			case GET:
				return getBinary;
			case DELETE:
				return deleteBinary;
			case POST:
				return createBinary;
			case PUT:
				return updateBinary;
			default:
				break;
			}
		}
		return null;
	}
}
