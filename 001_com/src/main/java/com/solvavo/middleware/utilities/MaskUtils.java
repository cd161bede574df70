/*
 * Masks a parameter value when its name is on the validation listener's key list, otherwise
 * returning it unchanged.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;

public final class MaskUtils {

	public static String maskParamValue(String name, String value) {
		if (MiddlewareValidationListener.getKeyList().contains(name)) {
			return MiddlewareUtils.maskString(value);
		} else {
			return value;
		}
	}
}
