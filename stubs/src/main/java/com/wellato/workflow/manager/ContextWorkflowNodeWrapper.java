/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * A saved workflow node with the global context it ran with.
 */
package com.wellato.workflow.manager;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;

public class ContextWorkflowNodeWrapper {

    private final Node workflowNode;
    private final GlobalContext globalContext;

    public ContextWorkflowNodeWrapper(final Node workflowNode, final GlobalContext globalContext) {
        this.workflowNode = workflowNode;
        this.globalContext = globalContext;
    }

    public Node getWorkflowNode() {
        return workflowNode;
    }

    public GlobalContext getGlobalContext() {
        return globalContext;
    }
}
