/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Answers questions about the task runs of an instance.
 */
package com.wellato.workflow.manager;

import java.util.List;

import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.exception.WorkflowException;

public class WorkflowTaskInfoService {

    /** The latest paused task run of the instance. */
    public WorkflowTaskInfo getPreviousPausedTask(final WorkflowInstanceInfo instanceInfo) throws WorkflowException {
        final List<WorkflowTaskInfo> paused = instanceInfo.getPausedTasks();
        if (paused.isEmpty()) {
            throw new WorkflowException("Can't resume the workflow as no paused states found", "700005");
        }
        return paused.get(paused.size() - 1);
    }
}
