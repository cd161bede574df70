package com.wellato.component.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link MWMapNodeImpl} that components on parallel paths of a workflow may read and write at the same
 * time.
 */
public class ConcurrentMWMapNodeImpl extends MWMapNodeImpl {

    /** An empty node. */
    public ConcurrentMWMapNodeImpl() {
        super(new ConcurrentHashMap<String, Object>());
    }
}
