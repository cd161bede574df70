/*
 * Async callbacks for Row results, adding onFailure to report a failed row by the row itself
 * rather than by an exception.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.request.builder.Row;
import com.wellato.adapter.model.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RowUploadHandler extends AppServicesAsyncHandler<Row> {

	public void onFailure(HttpServletRequest request, HttpServletResponse response, Row row, Context context);

}
