/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Helpers for the workflow node: the context node made from a stored context, and the current instance's
 * details written into the context.
 */
package com.wellato.workflow.util;

import com.google.gson.JsonObject;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;

public final class WorkflowNodeUtils {

    /** The key of the current instance's details inside the workflow context entry of the node. */
    public static final String CURRENT_INSTANCE = "CURRENT_INSTANCE";

    private WorkflowNodeUtils() {
    }

    /** The workflow context node for a stored context. */
    public static Node getWorkflowContextNode(final JsonObject workflowContext) {
        return new JsonNode(workflowContext == null ? new JsonObject() : workflowContext);
    }

    /** Writes the current instance's start time (epoch millis) into the node's workflow context entry. */
    public static void populateCurrentInstanceToWfContext(final Node workflowNode, final Long initiatedDate) {
        final JsonObject current = new JsonObject();
        current.addProperty("initiatedDate", initiatedDate);
        workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode().setValue(CURRENT_INSTANCE, new JsonNode(current));
    }
}
