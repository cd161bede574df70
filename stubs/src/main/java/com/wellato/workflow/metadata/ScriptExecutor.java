/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Runs one script over the workflow node.
 */
package com.wellato.workflow.metadata;

import com.wellato.mapper.model.Node;
import com.wellato.rules.exception.ScriptException;

public interface ScriptExecutor {

    void execute(Node workflowNode) throws ScriptException;
}
