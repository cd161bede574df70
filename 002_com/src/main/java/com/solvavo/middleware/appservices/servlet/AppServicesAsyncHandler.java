package com.solvavo.middleware.appservices.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AppServicesAsyncHandler<T> {

	public void onSuccess(HttpServletRequest request, HttpServletResponse response, T t);

	public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception);

}
