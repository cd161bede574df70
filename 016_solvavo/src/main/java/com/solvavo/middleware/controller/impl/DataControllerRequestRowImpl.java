/*
 * Backs a JSON request with a Row: the overridden lookups send parameter reads, names and added
 * values to the row's JSON element rather than the object captured by the parent. Uploaded files
 * attach through the constructor taking a file map.
 */
package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowElement;

import java.io.File;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * This class provides a DataControllerRequest implementation
 * that provides the request data as a Row object.
 */

public class DataControllerRequestRowImpl extends DataControllerRequestJSONImpl{

	private final Row row;
	
	
	public DataControllerRequestRowImpl(Row row, HttpServletRequest request) {
		// The row's element must be a JSON object; otherwise Gson's getAsJsonObject throws
		// IllegalStateException.
		super(row.getJsonElement().getAsJsonObject(), request);
		this.row = row;
	}
	
	public DataControllerRequestRowImpl(Row row, HttpServletRequest request, Map<String, File> fileMap) {
		this(row, request);
		this.uploadedFilesMap = fileMap;
	}

	public DataControllerRequestRowImpl(Row row,
			Map<String, Object> headerMap, Cookie[] cookies) {
		super(row.getJsonElement().getAsJsonObject(), headerMap, cookies);
		this.row = row;
	}
	
	/* Creates a clone of this object with a new Row built from the current row's JSON element.
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#clone()
	 */
	@Override
	public DataControllerRequest clone() {
		// No serialise-and-parse step runs here, unlike the parent; the current element, metadata,
		// request and file map go straight to the new instance.
		JsonElement copyObj = this.row.getJsonElement();
		Row rowCopy = new Row((JsonObject)copyObj);
		rowCopy.setMetadata(this.row.getMetadata());
		DataControllerRequestRowImpl newInstance = 
				new DataControllerRequestRowImpl(rowCopy, this.request, this.uploadedFilesMap);
		newInstance.headerMap.putAll(this.headerMap);
		newInstance.attributesMap.putAll(this.attributesMap);
		newInstance.cookies.putAll(this.cookies);
		return newInstance;
	}
	
	@Override
	public JsonObject getJsonObject() {
		// Read from the row on each call, bypassing the parent's jsonObject field.
		return row.getJsonElement().getAsJsonObject();
	}

	public Row getRow() {
		return row;
	}

	@Override
	protected JsonElement getJsonElementByName(String paramName) {
		// A name the row lacks yields null, so getParameter returns null.
		RowElement<?> rowElement = row.getValue(paramName);
		return rowElement == null ? null : rowElement.getJsonElement();
	}
}
