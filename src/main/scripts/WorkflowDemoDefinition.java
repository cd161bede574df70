/*
 * Sample custom code, not part of the build (README, "Workflows"): built into a jar and stored in
 * server_jar_info, its start-up listener loads the definition of the sync API workflow orderApproval (one start
 * event) into the workflow manager of the tenant, as a publish of the workflow engine would. Running the
 * workflow is the engine's work: its stand-in refuses it.
 */
package com.solvavo.samples.workflow;

import com.solvavo.middleware.appservices.workflow.WorkflowSupplier;
import com.solvavo.middleware.servlet.listeners.IntegrationServletContextListener;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.WorkflowMode;
import com.wellato.workflow.metadata.WorkflowType;

import java.util.Collections;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@IntegrationServletContextListener
public class WorkflowDemoDefinition implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            FlowElementMeta start = new FlowElementMeta("start", "Start", new FlowElementType("StartEvent"), null,
                    Collections.<String>emptyList());
            WorkflowSupplier.getInstance().getTenantBean().getWorkflowMetadataManager().getService().loadWorkflowMetadata(
                    "orderApproval", new WorkFlowMetadata(1, "orderApproval", WorkflowType.API, WorkflowMode.SYNC,
                            Collections.singletonList(start), Collections.<String>emptyList(), false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
