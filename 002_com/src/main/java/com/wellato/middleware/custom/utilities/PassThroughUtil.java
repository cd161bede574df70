/*
 * Helpers for pass-through responses: a request qualifies by its type parameter, and the response
 * then gets a buffered stream, UTF-8 charset, status 200 and any extra headers.
 */
package com.wellato.middleware.custom.utilities;

import com.solvavo.middleware.controller.DataControllerResponse;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class PassThroughUtil {

  public static void addHeaderToResponse(final DataControllerResponse response, final String header, final String value) {
    // Map put, so a second value for the same header name replaces the first.
    response.getHeaders().put(header, value);
  }

  public static void setStreamToResponse(final DataControllerResponse response,
      InputStream resourceAsStream) {
    response.setAttribute("chunkedresults_json", new BufferedInputStream(resourceAsStream)); // Binary data
    response.setCharsetEncoding("UTF-8"); // charset encoding
    response.setStatusCode(200);
  }

  public static boolean isResponsePassthrough(final HttpServletRequest request) {
    final String type = request.getParameter("type");
    // Matching is exact and case-sensitive; a missing parameter gives null, which matches neither.
    return "file".equals(type) || "bytes".equals(type);
  }
}
