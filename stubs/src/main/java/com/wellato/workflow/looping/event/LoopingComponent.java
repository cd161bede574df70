/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The component one iteration of a concurrent loop runs.
 */
package com.wellato.workflow.looping.event;

import com.wellato.component.ComponentMetadata;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;

public interface LoopingComponent {

    void process(GlobalContext globalContext, ComponentMetadata componentMetadata, Node node) throws WorkflowException;
}
