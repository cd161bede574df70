package com.wellato.component.audit;

public class WorkflowAuditConstants {
}
