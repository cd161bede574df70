package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowElement;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 *     An implementation of {@link DataControllerRequest} created by wrapping a Row and a Http request.
 * </p>
 * <p>
 * <b>
 *     IMPORTANT: This implementation overrides the {@link #getJsonObject()} method and
 *     retrieves the JSON object from the underlying {@link Row} by invoking the
 *     {@link Row#getJsonElement()} method.
 * </b>
 * </p>
 */
public class DataControllerRequestRowImpl extends DataControllerRequestJSONImpl {

    private final Row row;

    /**
     * <p>
     *     Creates an instance with the given row and http request.
     * </p>
     * @param row underlying row
     * @param request Http Servlet request
     */
    public DataControllerRequestRowImpl(Row row, HttpServletRequest request) {
        // The superclass keeps this object, but reads go through the row, which the overrides
        // below consult instead of the field.
        super(row.getJsonElement().getAsJsonObject(), request);
        this.row = row;
    }

    /**
     * <p>
     *     Creates an instance with the given row, Http request and map of uploaded files.
     * </p>
     * @param row underlying row
     * @param request Http Servlet request
     * @param uploadedFileMap Map of uploaded files
     */
    public DataControllerRequestRowImpl(Row row, HttpServletRequest request, Map<String, File> uploadedFileMap) {
        this(row, request);
        setUploadedFilesMap(uploadedFileMap);
    }

    /**
     * <p>
     *     Creates a copy of this request backed by a new Row over the same JSON object.
     * </p>
     * @return copy of this request.
     */
    @Override
    public DataControllerRequest clone() {
        JsonElement jsonElement = row.getJsonElement();
        // The new Row wraps the same JsonObject instance, so parameter changes on the clone show
        // in the original and the other way round.
        Row clonedRow = new Row((JsonObject) jsonElement);
        clonedRow.setMetadata(row.getMetadata());

        // The uploaded-files map is shared by reference, not copied.
        DataControllerRequestRowImpl newRequest = new DataControllerRequestRowImpl(clonedRow, getRequest(),
                getUploadedFilesMap());

        newRequest.getHeaderMap().putAll(getHeaderMap());
        newRequest.getAttributesMap().putAll(getAttributesMap());
        newRequest.getCookies().putAll(getCookies());

        return newRequest;
    }

    /**
     * <p>
     *     Fetches the JSON object of the underlying row.
     * </p>
     * @return JSON object of the underlying row.
     */
    @Override
    public JsonObject getJsonObject() {
        // Read from the row on every call, so replacing the row's element is seen immediately.
        return row.getJsonElement().getAsJsonObject();
    }

    /**
     * <p>
     *     Fetches the underlying row.
     * </p>
     * @return underlying row.
     */
    public Row getRow() {
        return row;
    }

    /**
     * <p>
     *     Fetches the value of the element identified by the supplied field name.
     * </p>
     * @param fieldName name of the element to be fetched
     * @return value of the element identified by the supplied field name.
     */
    @Override
    protected JsonElement getJsonElementByName(String fieldName) {
        RowElement<?> rowElement = row.getValue(fieldName);
        // A missing field gives null, matching the superclass contract for absent names.
        return rowElement == null ? null : rowElement.getJsonElement();
    }
}
