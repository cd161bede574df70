/*
 * Exposes a dataobject Param as a primitive mapper node whose value is the param's object value,
 * not its string value.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.NodePrimitive;
import com.solvavo.middleware.dataobject.Param;

public class ParamNode implements NodePrimitive {

	private final Param param;

	public ParamNode(Param param) {
		this.param = param;
	}

	@Override
	public Object getValue() {
		return param.getObjectValue();
	}

}
