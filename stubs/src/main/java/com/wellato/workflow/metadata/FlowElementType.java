/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The kind of a flow element (for example a start event or a user task) and what runs it.
 */
package com.wellato.workflow.metadata;

public class FlowElementType {

    private final FlowElement flowElement;

    public FlowElementType(final String name) {
        this.flowElement = new FlowElement(name);
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }
}
