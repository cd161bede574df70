/*
 * Wraps a Criteria so the mapper can reach its filter values. Only the key "filter", matched
 * case-insensitively, resolves, and it returns a FilterNode over the same criteria.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.mapper.exception.MapperRuntimeException;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;

import java.util.Set;

public class CriteriaNode extends AbstractNode {

    private final Criteria criteria;

    public CriteriaNode(Criteria criteria) {
        this.criteria = criteria;
    }

    public Set<String> getKeys() {
        return null;
    }

    @Override
    public NodeElement getValue(String key) {
        if ("filter".equalsIgnoreCase(key)) {
            return new FilterNode(criteria);
        }
        return null;
    }

    /**
     * Writes are ignored here, while removal below throws a MapperRuntimeException instead.
     */
    @Override
    public void setValue(String key, NodeElement nodeElement) {
    }

    @Override
    public void remove(String key) {
        throw new MapperRuntimeException("Can't remove value from Criteria node");
    }
}
