/*
 * Copies a MiddlewareException's details onto a Result as typed Params: the message only when
 * MiddlewareValidationListener enables error descriptions, then the error code and HTTP status,
 * and the mf code and gateway message when the root exception is a GatewayException.
 */
package com.solvavo.middleware.exceptions;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;

public final class ExceptionUtil {
	private ExceptionUtil() {

	}

	/**
	 * Returns the mf code written to the result, or null when the root exception is absent or not
	 * a GatewayException.
	 */
	public static String addErrorAttributes(final Result result, final MiddlewareException mdex) {
		String mfCode = null;
		if (MiddlewareValidationListener.isLogDescError()) {
			result.setParam(new Param("errmsg", mdex.getMessage(), "string"));
		}
		result.setParam(new Param("opstatus", mdex.getErrorCode(), "int"));
		result.setParam(new Param("httpStatusCode", String.valueOf(mdex.getHttpStatusCode()), "int"));
		Exception rootExecpetion = mdex.getRootException();
		if (rootExecpetion != null && rootExecpetion instanceof GatewayException) {
			mfCode = ((GatewayException) rootExecpetion).getError().getMfCode();
			result.setParam(new Param("mfcode", mfCode, "string"));
			result.setParam(new Param("mferrmsg", ((GatewayException) rootExecpetion).getMessage(), "string"));
		}
		return mfCode;
	}
}
