package com.wellato.component;

import com.wellato.component.common.ConcurrentMWMapNodeImpl;

/**
 * The root node of a workflow run: it holds the request, session, identity and workflow context nodes that
 * the components of the run, also on parallel paths, read and write.
 */
public class ConcurrentComponentMapNode extends ConcurrentMWMapNodeImpl {
}
