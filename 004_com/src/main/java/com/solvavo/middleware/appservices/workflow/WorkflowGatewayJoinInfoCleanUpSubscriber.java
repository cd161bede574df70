/*
 * Listens on the gateway-join cleanup topic and deletes the stored parallel-join record for one
 * workflow node. For each event it takes the instance and the node element id from the
 * WorkflowEventContext payload. It then passes the instance id and element id to a
 * ParallelGatewayJoinService that the constructor creates once per subscriber object.
 */
package com.solvavo.middleware.appservices.workflow;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.controller.WorkflowEventContext;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.manager.ParallelGatewayJoinService;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;

@IntegrationEventSubscriber(topics = "system/internal/listener/workflow/gatewayJoin/cleanup")
public class WorkflowGatewayJoinInfoCleanUpSubscriber implements EventSubscriber {

  private static final Logger LOGGER = Logger.getLogger(WorkflowGatewayJoinInfoCleanUpSubscriber.class);

  private final ParallelGatewayJoinService parallelGatewayJoinService;

  public WorkflowGatewayJoinInfoCleanUpSubscriber() {
    parallelGatewayJoinService = new ParallelGatewayJoinService();
  }

  @Override
  public void onEvent(EventData eventData) {

    // The event payload must be a WorkflowEventContext, or this cast throws ClassCastException.
    WorkflowEventContext workflowEventContext = (WorkflowEventContext) eventData.getData();
    WorkflowInstanceInfo workflowInstanceInfo = workflowEventContext.getInstanceInfo();
    String flowElementId = workflowEventContext.getWorkflowNodeElementId();
    deleteParallelJoinInfo(workflowInstanceInfo, flowElementId);

  }

  /**
   * The record to delete is keyed by the instance's id and the flow element id. The debug log
   * carries both ids so a deletion can be traced to its node.
   */
  private void deleteParallelJoinInfo(WorkflowInstanceInfo workflowInstanceInfo, String flowElementId) {
    LOGGER.D().debugLog(Logger.T, "Deleting parallel join element with ID: {} of workflow instance ID: {}. ", flowElementId, workflowInstanceInfo.getId());
    parallelGatewayJoinService.deleteParallelJoinInfo(workflowInstanceInfo.getId(), flowElementId);
  }
}
