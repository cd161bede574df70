/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * A published workflow: id, name, the app process it belongs to, its publish status, the object service
 * it is linked to, and (in query results) the instances asked for.
 */
package com.wellato.workflow.dao.entity;

import java.util.ArrayList;
import java.util.List;

public class WorkflowEntity {

    private final long id;
    private final String name;
    private final long processId;
    private final String status;
    private final String linkedObjSvcName;
    private final String linkedObjSvcVer;
    private final String linkedObjName;
    private final List<WorkflowInstanceInfo> workflowInstanceInfos = new ArrayList<>();

    public WorkflowEntity(final long id, final String name, final long processId, final String status,
            final String linkedObjSvcName, final String linkedObjSvcVer, final String linkedObjName) {
        this.id = id;
        this.name = name;
        this.processId = processId;
        this.status = status;
        this.linkedObjSvcName = linkedObjSvcName;
        this.linkedObjSvcVer = linkedObjSvcVer;
        this.linkedObjName = linkedObjName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getProcessId() {
        return processId;
    }

    public String getStatus() {
        return status;
    }

    public String getLinkedObjSvcName() {
        return linkedObjSvcName;
    }

    public String getLinkedObjSvcVer() {
        return linkedObjSvcVer;
    }

    public String getLinkedObjName() {
        return linkedObjName;
    }

    public List<WorkflowInstanceInfo> getWorkflowInstanceInfos() {
        return workflowInstanceInfos;
    }
}
