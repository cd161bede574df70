/*
 * Exposes a registry VarParam as a mapper VariableParam whose only data is the path, read from the
 * VarParam on each call.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.VariableParam;
import com.solvavo.middleware.registry.vo.VarParam;

public class MiddlewareMappingContextInput implements VariableParam {

	private final VarParam contextParam;

	public MiddlewareMappingContextInput(VarParam contextParam) {
		this.contextParam = contextParam;
	}

	@Override
	public String getPath() {
		return contextParam.getPath();
	}
}
