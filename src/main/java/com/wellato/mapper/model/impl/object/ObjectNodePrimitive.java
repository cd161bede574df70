package com.wellato.mapper.model.impl.object;

import com.wellato.mapper.model.AbstractNodePrimitive;

/**
 * A primitive holding a plain Java value.
 */
public class ObjectNodePrimitive extends AbstractNodePrimitive {

    public ObjectNodePrimitive(Object value) {
        super(value);
    }
}
