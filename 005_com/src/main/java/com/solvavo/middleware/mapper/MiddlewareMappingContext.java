/*
 * Presents a registry Variable as the mapper's Variable, passing its name, evaluation type and
 * value straight through and exposing its var params as the variable's input path.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.Variable;
import com.wellato.mapper.model.VariableParam;
import com.solvavo.middleware.registry.vo.VarParam;

public class MiddlewareMappingContext implements Variable {

	private final com.solvavo.middleware.registry.vo.Variable mappingContext;

	public MiddlewareMappingContext(com.solvavo.middleware.registry.vo.Variable mappingContext) {
		this.mappingContext = mappingContext;
	}

	@Override
	public String getName() {
		return mappingContext.getName();
	}

	@Override
	public Iterable<VariableParam> getMappingInputPath() {
		// IterableWrapper receives the wrapper class, the source element class and the VarParam
		// list, and each VarParam is presented as a MiddlewareMappingContextInput.
		return new IterableWrapper<>(MiddlewareMappingContextInput.class, VarParam.class, mappingContext.getVarParams()
				.getVarParam());
	}

	@Override
	public String getType() {
		return mappingContext.getEvalType();
	}

	@Override
	public String getValue() {
		return mappingContext.getValue();
	}

}
