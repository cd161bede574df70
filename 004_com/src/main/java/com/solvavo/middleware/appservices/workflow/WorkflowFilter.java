/*
 * Wraps requests to the AppServices and AppMetadataServices servlets with workflow handling:
 * before the rest of the filter chain runs, a workflow executor built for the requested object
 * runs its pre-workflow step, and after the chain returns it runs the post-workflow step with the
 * instance info from that first step. The post step gets a GlobalContext built from the tenant and
 * request context, including gateway identity data when a gateway wrapper is present.
 * Initialization registers the workflow services in the ServiceRegistry and installs a handler
 * that turns a WorkflowException into an error payload on the response manager.
 */
package com.solvavo.middleware.appservices.workflow;

import com.google.gson.JsonObject;
import com.wellato.component.GlobalContext;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.events.WorkflowEventsServiceImpl;
import com.wellato.workflow.exception.WorkflowException;
import com.solvavo.middleware.api.MWSupplier;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.impl.IdentityHandlerImpl;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.api.workflow.WorkflowManagerImpl;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.service.registry.ServiceRegistry;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@IntegrationCustomFilter(filterOrder = 50, servletNames = {"AppServices", "AppMetadataServices"}, defaultFilter = true)
public class WorkflowFilter extends AbstractFilter {

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    super.init(filterConfig);
    // The handler writes the exception message as "errmsg" and the numeric error code as
    // "opstatus" into the payload. The code string must parse as an int, so "700016" becomes
    // 700016; a non-numeric code makes Integer.parseInt throw inside the handler.
    addExceptionHandler(WorkflowException.class, (request, response, ex) -> {
      FabricResponseManager responseManager = (FabricResponseManager) RequestUtils.getAttribute(request, "RESPONSE_MANAGER");
      PayloadHandler payloadHandler = responseManager.getPayloadHandler();
      JsonObject asJsonObject = new JsonObject();
      asJsonObject.addProperty("errmsg",ex.getMessage());
      asJsonObject.addProperty("opstatus", Integer.parseInt(ex.getErrorCode()));
      payloadHandler.updatePayloadAsJson(asJsonObject);
    });
    // Registering these services here makes them available through ServiceRegistry.getService,
    // which is how the retry listener finds the task execution service.
    ServiceRegistry.registerService(WorkflowTaskExecutionServiceImpl.class);
    ServiceRegistry.registerService(WorkflowManagerImpl.class);
    ServiceRegistry.registerService(WorkflowEventsServiceImpl.class);
  }

  @Override
  protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception {
    // The span is stopped only after the post-workflow step, so it covers the pre step, the
    // downstream chain and the post step.
    Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "doFilterCore");
    // The request context attribute is read and cast without a null check, so it must already be
    // present; its app metadata and object id select the object metadata that drives the executor.
    RequestContext reqContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
    ObjectMetadata objectMetadata = reqContext.getAppMetadata().getObjectMetadata(reqContext.getObjectId());
    MWSupplier supplier = (MWSupplier) getServletContext().getAttribute("FABRIC_SERVICES_MANAGER_SUPPLIER");
    TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
    // One executor instance serves both phases, so state it gathers before the chain is still
    // available after it.
    WorkflowExecutor workflowExecutor = WorkflowExecutorFactory.getWorkflowExecutor(request, objectMetadata, reqContext, supplier);
    // The returned instance info is held across the chain call and handed to the post step.
    WorkflowInstanceInfo instanceInfo = workflowExecutor.executePreWorkflow();

    // The post-workflow steps below run only when the chain returns without throwing.
    chain.doFilter(request, response);

    // The dcRequest attribute is read only after the chain, so whatever the downstream servlet
    // stored there is what the post step receives.
    DataControllerRequest dcRequest = (DataControllerRequest) RequestUtils.getAttribute(request, "dcRequest");
    GlobalContext globalContext = prepareGlobalContext(tenantBean, reqContext);
    workflowExecutor.executePostWorkflow(globalContext, instanceInfo, dcRequest);
    Tracer.stopSpan(span);
  }

  // Builds the attribute map for the post-workflow GlobalContext. The email config provider and
  // request id are always set. The gateway wrapper, identity handler and auth token are added only
  // when a gateway wrapper exists, so later code must accept those keys being absent.
  private GlobalContext prepareGlobalContext(TenantBean<AppCache> tenantBean, RequestContext reqContext) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("FABRIC_EMAIL_CONFIG_PROVIDER", WorkflowUtils.getEmailConfigProvider(tenantBean));
    attributes.put("X-Kony-RequestId", reqContext.getRequestId());
    if (reqContext.getGateWayWrapper() != null) {
      attributes.put("gatewaywrapperobject", reqContext.getGateWayWrapper());
      attributes.put("IDENTITY_HANDLER",
          new IdentityHandlerImpl(reqContext.getGateWayWrapper().getGateway()));
      attributes.put("AUTH_TOKEN", reqContext.getGateWayWrapper().getAuthToken());
    }
    return new GlobalContext(attributes);
  }

}
