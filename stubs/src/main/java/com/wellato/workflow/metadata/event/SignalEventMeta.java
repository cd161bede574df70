/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The settings of a signal event: the topics whose events it waits for, and its named expressions.
 */
package com.wellato.workflow.metadata.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wellato.workflow.metadata.ElementMeta;
import com.wellato.workflow.metadata.GenericExpression;

public class SignalEventMeta extends ElementMeta {

    private final List<String> topicNames;
    private final Map<String, GenericExpression> expressions;

    public SignalEventMeta(final List<String> topicNames, final Map<String, GenericExpression> expressions) {
        this.topicNames = Collections.unmodifiableList(new ArrayList<>(topicNames));
        this.expressions = Collections.unmodifiableMap(new LinkedHashMap<>(expressions));
    }

    public List<String> getTopicNames() {
        return topicNames;
    }

    /** The named expression, or null when the event has none of that name. */
    public GenericExpression getExpression(final String name) {
        return expressions.get(name);
    }
}
