/*
 * Forwards every POST request to a fixed path inside the web application mounted at "/services" in
 * the same container, and answers with HTTP 500 and a short error body when that context cannot be
 * obtained.
 */
package com.wellato.middleware;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MWServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  public static final String FORWARD_URL = "/middleware/fs/services";

  protected void doPost(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException,
      IOException {
    final ServletContext currentContext = this.getServletContext();
    // The container returns null here when no such context exists or cross-context access is
    // disallowed, which selects the error branch.
    final ServletContext serviceContext = currentContext.getContext("/services");
    if (serviceContext != null) {
      // The path is resolved against the other context's root, not this servlet's.
      final RequestDispatcher dispatcher = serviceContext.getRequestDispatcher(FORWARD_URL);
      dispatcher.forward(request, response);
    } else {
      this.sendErrorResponse(response);
    }
  }

  private void sendErrorResponse(final HttpServletResponse response) throws IOException {
    try (final PrintWriter writer = response.getWriter()) {
      // The status must be set before the flush commits the response, or it would be ignored.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      writer.append("{'errmsg':'Unable to serve the request since services context is unavailable'}");
      writer.flush();
    }
  }

}
