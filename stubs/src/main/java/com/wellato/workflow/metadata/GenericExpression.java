/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * An expression of a flow element: its language and its text.
 */
package com.wellato.workflow.metadata;

public class GenericExpression {

    private final ScriptLanguage language;
    private final String expression;

    public GenericExpression(final ScriptLanguage language, final String expression) {
        this.language = language;
        this.expression = expression;
    }

    public ScriptLanguage getLanguage() {
        return language;
    }

    public String getExpression() {
        return expression;
    }
}
