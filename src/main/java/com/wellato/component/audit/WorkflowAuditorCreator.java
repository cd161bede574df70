package com.wellato.component.audit;

/**
 * Creates the auditor of workflow task history.
 */
public class WorkflowAuditorCreator {

    /** A new workflow auditor (it writes each audit node as a task history row of the admin database). */
    public Auditor create() {
        return new WorkflowAuditor();
    }
}
