/*
 * Read-only view of a Criteria's filter values: every key is looked up with getFilterValueByKey
 * and returned as an object primitive, writes do nothing and removal throws.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.mapper.exception.MapperRuntimeException;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import java.util.Set;

class FilterNode extends AbstractNode {

    private final Criteria criteria;

    FilterNode(Criteria criteria) {
        this.criteria = criteria;
    }

    public Set<String> getKeys() {
        return null;
    }

    @Override
    public NodeElement getValue(String key) {
        // An absent filter still yields a primitive node wrapping whatever the lookup returned, so
        // this method itself never returns null.
        String value = criteria.getFilterValueByKey(key);
        return new ObjectNodePrimitive(value);
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {
        //cannot be set as of now
    }

    @Override
    public void remove(String key) {
        throw new MapperRuntimeException("Can't remove value from Filter node");
    }
}
