/*
 * Runs a workflowConnector service end to end against a freshly built environment. setUp replaces
 * the global environment with one on the admin database, registers the workflow manager, loads a
 * one-element sync workflow under a random name, and builds an app with two services: one naming
 * that workflow and one naming a workflow that is never loaded. The test checks only the failure
 * opstatus of each call. cleanUp closes the calls and puts the earlier environment back.
 */
package com.solvavo.middleware.connectors;

import static org.junit.Assert.assertEquals;

import com.wellato.api.gateway.util.ServiceType;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.WorkflowMode;
import com.wellato.workflow.metadata.WorkflowType;
import com.solvavo.middleware.api.workflow.WorkflowManagerImpl;
import com.solvavo.middleware.appservices.workflow.WorkflowSupplier;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.service.registry.ServiceRegistry;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.ServiceCalls;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A workflowConnector service from the app row through the data controller to the workflow engine: with the
 * definition of a sync workflow loaded into the tenant's workflow manager (as src/main/scripts/
 * WorkflowDemoDefinition.java does), the call reaches the engine stand-in, whose refusal comes back as the
 * program's workflow error.
 */
public class WorkflowServiceCallTest {

    /**
     * The first %s is the service id and the second is the workflowName config param. The single
     * request param orderId is declared so that calls can pass it.
     */
    private static final String SERVICE = "<service id=\"%s\" type=\"workflowConnector\" endpoint=\"default\">"
            + "<service-config><config-param name=\"workflowName\" value=\"%s\"/></service-config>"
            + "<service-input passthrough=\"false\"><param name=\"orderId\" src=\"request\"/></service-input>"
            + "<service-output passthrough=\"false\"/></service>";

    /**
     * This is read when JUnit creates the instance, before setUp replaces the environment. JUnit
     * makes a new instance for each test method, so each test restores the environment that was
     * current before it ran.
     */
    private final Environment environmentBefore = EnvironmentFactory.getEnvironment();
    /**
     * A random name keeps the definition loaded by this test apart from any other in the tenant's
     * workflow manager.
     */
    private final String workflow = "workflow-" + UUID.randomUUID();
    private ServiceCalls calls;

    @Before
    public void setUp() throws Exception {
        // The environment is cleared before getEnvironmentInstance builds it again from the admin
        // database with the INTEGRATION service type.
        EnvironmentFactory.setEnvironment(null);
        EnvironmentFactory.getEnvironmentInstance(new EnvironmentConfigBean(AdminDb.setUp(), ServiceType.INTEGRATION));
        // What WorkflowFilter.init registers at the start.
        ServiceRegistry.registerService(WorkflowManagerImpl.class);
        // The definition holds just this one element, a StartEvent with the id start.
        FlowElementMeta start = new FlowElementMeta("start", "Start", new FlowElementType("StartEvent"), null,
                Collections.<String>emptyList());
        // The metadata is loaded under the random workflow name as version 1, of type API, in SYNC
        // mode.
        WorkflowSupplier.getInstance().getTenantBean().getWorkflowMetadataManager().getService().loadWorkflowMetadata(
                workflow, new WorkFlowMetadata(1, workflow, WorkflowType.API, WorkflowMode.SYNC,
                        Collections.singletonList(start), Collections.<String>emptyList(), false));
        String appId = "workflowapp-" + UUID.randomUUID();
        // The "run" service points at the loaded workflow. The "unknown" service points at
        // "no-such-workflow", which nothing loads.
        calls = new ServiceCalls(appId, "<application id=\"" + appId + "\" name=\"" + appId + "\"><services>"
                + String.format(SERVICE, "run", workflow) + String.format(SERVICE, "unknown", "no-such-workflow")
                + "</services></application>");
    }

    @After
    public void cleanUp() throws Exception {
        calls.close();
        EnvironmentFactory.setEnvironment(environmentBefore);
    }

    /** The engine's refusal answers 700035; a workflow that was never loaded answers 700002. */
    @Test
    public void workflowCallReachesTheEngine() throws Exception {
        // failure returns the opstatus of a call that did not succeed.
        assertEquals(700035, calls.failure("run", "orderId", "42"));
        assertEquals(700002, calls.failure("unknown", "orderId", "42"));
    }
}
