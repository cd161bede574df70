package com.solvavo.middleware.appservices.workflow;

import com.solvavo.middleware.common.TenantEnvManagerFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.wellato.adapter.email.engine.EmailConfigurationProvider;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What a workflow run needs outside a request: the tenant bean of the current thread (the tenant
 * set in {@link TenantThreadLocal}, or the single tenant), the workflow metadata of that tenant,
 * a gateway for a caller's auth token and the email configuration.
 */
public final class WorkflowSupplier {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowSupplier.class);
    private static final WorkflowSupplier INSTANCE = new WorkflowSupplier();

    public static WorkflowSupplier getInstance() {
        return INSTANCE;
    }

    /**
     * @return the tenant bean of the tenant the current thread works for
     */
    public TenantBean<AppCache> getTenantBean() throws MiddlewareException {
        ReadableTenantEnvManager<AppCache> tenantEnvManager =
                TenantEnvManagerFactory.getTenantManager().getReadableTenantEnvManager();
        String tenantIdentifier = TenantThreadLocal.get();
        if (StringUtils.isBlank(tenantIdentifier)) {
            // single tenant: the manager knows the one tenant without a server name
            tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(null);
        }
        return tenantEnvManager.getTenantBean(tenantIdentifier);
    }

    /**
     * @return the published workflow of that name, or null when there is none
     */
    public WorkFlowMetadata getWorkFlowMetadata(String workflowName) throws MiddlewareException {
        return getTenantBean().getWorkflowMetadataManager().getWorkflowMetadataByName(workflowName);
    }

    /**
     * Checks the auth token of the caller of the workflow and gives the gateway wrapper for it.
     */
    public MBAASGateWayWrapper getGatewayWrapper(String authToken, String requestId)
            throws GatewayException, MiddlewareException {
        TenantBean<AppCache> tenantBean = getTenantBean();
        GatewayConfig gatewayConfig = GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION,
                tenantBean.getTenantId(), tenantBean.getGatewayConfigParams());
        LOGGER.debug("Creating gateway wrapper for workflow request {}", requestId);
        return new MBAASGateWayWrapper(authToken, requestId, gatewayConfig);
    }

    public EmailConfigurationProvider getEmailConfigProvider() throws MiddlewareException {
        return WorkflowUtils.getEmailConfigProvider(getTenantBean());
    }

    private WorkflowSupplier() {
    }
}
