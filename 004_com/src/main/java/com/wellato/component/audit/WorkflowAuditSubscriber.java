/*
 * Receives events published on the workflow audit-history topic and passes each payload to one
 * shared auditor, which records the task in the database. onEvent casts the payload to a JsonNode
 * and calls actionCore, which delegates to the auditor. A MiddlewareException from that path is
 * logged and not rethrown, so a failed audit does not reach the event publisher.
 */
package com.wellato.component.audit;

import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;
import com.solvavo.middleware.exceptions.MiddlewareException;

@IntegrationEventSubscriber(topics = "system/internal/workflow/auditHistory")
public class WorkflowAuditSubscriber implements EventSubscriber {

    private static final Logger LOGGER = Logger.getLogger(WorkflowAuditSubscriber.class);
    /**
     * Created once when the class loads and reused for every event this subscriber handles.
     */
    private static final Auditor WORKFLOW_AUDITOR = new WorkflowAuditorCreator().create();

    @Override
    public void onEvent(EventData eventData) {
        JsonNode jsonNode = (JsonNode) eventData.getData();
        try {
            actionCore(jsonNode);
        } catch (MiddlewareException e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while processing event for workflow audit", e);
        }
    }

    /**
     * Create instance audit.
     *
     * @param auditNode Audit node
     * @throws MiddlewareException If an exception occurred
     */
    protected void actionCore(final Node auditNode) throws MiddlewareException {
        WORKFLOW_AUDITOR.log(auditNode);
    }

}
