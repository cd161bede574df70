/*
 * Decides whether a request gets a stub response: a global config switch turned on forces false,
 * otherwise the request header is read first and the data provider's "stub.response" property is
 * the fallback.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class StubUtils {

	private StubUtils() {
	}

	public static boolean isStubDataProviderEnabled(final DataControllerRequest dataControllerRequest, final Map<String, Object> properties) {
		boolean isStubResponseDisabledGlobally = (boolean) StubConfigProperties.DISABLE_ALL_STUB_RESPONSE.getFromConfig();
		if (isStubResponseDisabledGlobally) {
			return false;
		}
		String stubRequestHeader = dataControllerRequest.getHeader("X-Kony-Stub-Request");
		// A non-blank header overrides the property even when it says false. Boolean.valueOf is
		// true only for "true" in any letter case, so a missing property or a value like "yes"
		// both give false.
		return StringUtils.isNotBlank(stubRequestHeader) ? Boolean.valueOf(stubRequestHeader) : Boolean.valueOf((String) properties.get("stub.response"));
	}
}
