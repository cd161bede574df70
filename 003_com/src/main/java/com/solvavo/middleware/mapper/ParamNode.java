package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodePrimitive;
import com.solvavo.middleware.dataobject.Param;

/**
 * {@link ParamNode} is the type of node used along with primitive node - param, used in Param Datastructure
 * 
 *
 */
public class ParamNode extends AbstractNodePrimitive {

    private final Param param;

    public ParamNode(final Param param) {
        super(param);
        this.param = param;
    }

    @Override
    public Object getValue() {
        // Reads the param's object value rather than a string form, so the mapper sees the value
        // with its own type.
        return param.getObjectValue();
    }
}
