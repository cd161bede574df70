/*
 * Callback contract for asynchronous work: onSuccess receives the typed result and onError the
 * exception, each with the servlet request, response and a Context.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.model.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AppServicesAsyncHandler<T> {

	public void onSuccess(HttpServletRequest request, HttpServletResponse response, T t, Context context);

	public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception, Context context);

}
