package com.wellato.component.audit;

/**
 * SQL of the workflow audit.
 */
public final class WorkflowAuditConstants {

    /**
     * Inserts one task history row; the parameters, in order: instance map id, task id, description, task
     * type, task status, additional info, workflow node context (JSON), retry type, marked for retry,
     * initiated date, completed date, created by, updated by, created date, updated date.
     */
    public static final String INSERT_TASK_INFO_QUERY = "INSERT INTO workflow_task_history (instance_map_id, "
            + "task_id, task_description, task_type, task_status, additional_info, node_context, retry_type, "
            + "marked_for_retry, initiated_date, completed_date, created_by, updated_by, created_date, "
            + "updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private WorkflowAuditConstants() {
    }
}
