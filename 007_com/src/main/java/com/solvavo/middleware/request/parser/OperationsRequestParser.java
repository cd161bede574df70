/*
 * Parses operation-format requests. The operation id comes straight from the URL, as segment 6
 * after the base keys, rather than from the HTTP method.
 */
package com.solvavo.middleware.request.parser;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class OperationsRequestParser extends AbstractRequestParser {
	@Override
	public List<String> getUrlKeysInorder() {
		// The base list is copied into an ArrayList because the Arrays.asList result cannot grow.
		// For s0/.../s6, operationId=s6.
		List<String> urlKeysInorder = new ArrayList<>(super.getUrlKeysInorder());
		urlKeysInorder.add("operationId");
		return urlKeysInorder;
	}

	@Override
	protected void setOperationName(RequestData requestData, HttpServletRequest httpServletRequest) {
	}
}
