/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * One flow element of a workflow: id, name, kind, settings and the ids of the elements it leads to.
 */
package com.wellato.workflow.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowElementMeta {

    private final String elementId;
    private final String elementName;
    private final FlowElementType elementType;
    private final ElementMeta elementMeta;
    private final List<String> outgoingConnections;

    public FlowElementMeta(final String elementId, final String elementName, final FlowElementType elementType,
            final ElementMeta elementMeta, final List<String> outgoingConnections) {
        this.elementId = elementId;
        this.elementName = elementName;
        this.elementType = elementType;
        this.elementMeta = elementMeta;
        this.outgoingConnections = Collections.unmodifiableList(new ArrayList<>(outgoingConnections));
    }

    public String getElementId() {
        return elementId;
    }

    public String getElementName() {
        return elementName;
    }

    public FlowElementType getElementType() {
        return elementType;
    }

    /** The element's settings, or null when it has none. */
    public ElementMeta getElementMeta() {
        return elementMeta;
    }

    public List<String> getOutgoingConnections() {
        return outgoingConnections;
    }
}
