/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * What runs a flow element. Running elements is the engine's work, which is not rebuilt: process and
 * complete refuse with a WorkflowException instead of pretending the element ran.
 */
package com.wellato.workflow.metadata;

import java.util.List;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;

public class FlowElement {

    private final String kind;

    FlowElement(final String kind) {
        this.kind = kind;
    }

    /** Would run the element; refuses, as the engine is not part of this build. */
    public void process(final GlobalContext globalContext, final WorkFlowMetadata workflowMetadata,
            final Node workflowNode, final FlowElementMeta elementMeta) throws WorkflowException {
        throw notRunnable(workflowMetadata, elementMeta);
    }

    /** Would complete a paused element and go on along its outgoing connections; refuses likewise. */
    public void complete(final GlobalContext globalContext, final WorkFlowMetadata workflowMetadata,
            final Node workflowNode, final FlowElementMeta elementMeta, final List<String> outgoingConnections)
            throws WorkflowException {
        throw notRunnable(workflowMetadata, elementMeta);
    }

    private WorkflowException notRunnable(final WorkFlowMetadata workflowMetadata, final FlowElementMeta elementMeta) {
        return new WorkflowException(String.format(
                "Cannot run %s element %s of workflow %s: the workflow engine is not part of this build", kind,
                elementMeta.getElementName(), workflowMetadata.getWorkflowName()), "700035");
    }
}
