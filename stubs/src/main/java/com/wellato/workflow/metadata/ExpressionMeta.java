/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Element settings made of named expressions, such as "outputParam" and "correlation".
 */
package com.wellato.workflow.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExpressionMeta extends ElementMeta {

    private final Map<String, GenericExpression> expressions;

    public ExpressionMeta(final Map<String, GenericExpression> expressions) {
        this.expressions = Collections.unmodifiableMap(new LinkedHashMap<>(expressions));
    }

    /** The named expression, or null when the element has none of that name. */
    public GenericExpression getExpression(final String name) {
        return expressions.get(name);
    }
}
