/*
 * Mutable holder for the five values a response formatter needs: the request, the application
 * metadata, the object metadata, the middleware response and the operation id. The getters return
 * whatever was last set, or null if nothing was. Instances are filled by withDefaultProperties and
 * then passed to processResponse.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

public class ResponseFormatterPropertiesContainter {

	private DataControllerRequest dataControllerRequest;
	private ApplicationMetadata applicationMetadata;
	private ObjectMetadata objectMetaData;
	private JsonObject middlewareResponse;
	private String operationId;

	/**
	 * The accessor names use "DcRequest" although the field is named dataControllerRequest.
	 */
	public DataControllerRequest getDcRequest() {
		return dataControllerRequest;
	}

	public void setDcRequest(DataControllerRequest dcRequest) {
		this.dataControllerRequest = dcRequest;
	}

	public ApplicationMetadata getAppMetaData() {
		return applicationMetadata;
	}

	public void setAppMetaData(ApplicationMetadata appMetaData) {
		this.applicationMetadata = appMetaData;
	}

	public ObjectMetadata getObjectMetaData() {
		return objectMetaData;
	}

	public void setObjectMetaData(ObjectMetadata objectMetaData) {
		this.objectMetaData = objectMetaData;
	}

	public JsonObject getMiddlewareResponse() {
		return middlewareResponse;
	}

	public void setMiddlewareResponse(JsonObject middlewareResponse) {
		this.middlewareResponse = middlewareResponse;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	/**
	 * All five fields are overwritten, null arguments included. Returning this lets the call be
	 * chained straight after the constructor.
	 */
	public ResponseFormatterPropertiesContainter withDefaultProperties(DataControllerRequest dcRequest,
			ApplicationMetadata appMetadata, ObjectMetadata objectMetadata, JsonObject mwResponse,
			String operationIdInput) {

		setAppMetaData(appMetadata);
		setDcRequest(dcRequest);
		setMiddlewareResponse(mwResponse);
		setObjectMetaData(objectMetadata);
		setOperationId(operationIdInput);
		return this;
	}
}
