/*
 * Wraps a registry OutputParam as a mapper MappingParameter, reading its name and input path from
 * the OutputParam on each call.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.MappingParameter;
import com.solvavo.middleware.registry.vo.OutputParam;

public class MiddlewareMappingParam implements MappingParameter {

	private OutputParam paramType;

	public MiddlewareMappingParam(OutputParam paramType) {
		this.paramType = paramType;
	}

	@Override
	public String toString() {
		// For example, a param named id with input path a/b prints as MiddlewareMappingParam
		// [name=id, expression=a/b].
		return "MiddlewareMappingParam [name=" + getName() + ", expression=" + getMappingExpression() + "]";
	}

	public String getName() {
		return paramType.getName();
	}

	public String getMappingExpression() {
		return paramType.getInputpath();
	}

}
