/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The language of an expression. The engine's script runtime is not part of this build, so the
 * executor of every language refuses to run a script (with a ScriptException) rather than skip it.
 */
package com.wellato.workflow.metadata;

import com.wellato.rules.exception.ScriptException;

public enum ScriptLanguage {
    JAVASCRIPT;

    public ScriptExecutor getExecutor(final String script) {
        return workflowNode -> {
            throw new ScriptException("Cannot run the " + name() + " expression: the workflow engine's script runtime"
                    + " is not part of this build", "700035", null);
        };
    }
}
