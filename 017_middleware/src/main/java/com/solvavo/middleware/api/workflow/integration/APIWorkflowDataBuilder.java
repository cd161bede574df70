/*
 * Collects workflow request values through chained setters and copies them into a new
 * APIWorkflowData when build is called. The type argument lets the inherited setters return this
 * builder, so calls can be chained in any order before build.
 */
package com.solvavo.middleware.api.workflow.integration;

import com.solvavo.middleware.api.workflow.AbstractWorkflowDataBuilder;

public class APIWorkflowDataBuilder extends AbstractWorkflowDataBuilder<APIWorkflowDataBuilder> {

	private String serviceName;
	private String operationName;
	private String version;
	
	public APIWorkflowDataBuilder withServiceName(String svcName) {
		this.serviceName = svcName;
		return this;
	}

	public APIWorkflowDataBuilder withOperationName(String oprName) {
		this.operationName = oprName;
		return this;
	}

	public APIWorkflowDataBuilder withVersion(String ver) {
		this.version = ver;
		return this;
	}
	
	/**
	 * Each call creates a separate APIWorkflowData, so one builder can produce several; a service,
	 * operation or version that was never set stays null.
	 */
	public APIWorkflowData build() {
		APIWorkflowData workflowData = new APIWorkflowData();
		workflowData.setAuthToken(getAuthToken());
		workflowData.setRequestId(getRequestId());
		workflowData.setWorkflowName(getWorkflowName());
		workflowData.setRequestJson(getRequestJson());
		workflowData.setSessionMap(getSessionMap());
		workflowData.setServiceName(serviceName);
		workflowData.setOperationName(operationName);
		workflowData.setVersion(version);
		workflowData.setClientUUID(getClientUUID());
		workflowData.setTokenId(getTokenId());
		return workflowData;
	}
}
