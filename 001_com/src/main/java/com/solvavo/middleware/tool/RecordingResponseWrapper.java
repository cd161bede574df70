/*
 * Wraps a response so each getWriter call returns one RecordingResponseWriter built from the
 * response's own writer and the supplied responseWriter.
 */
package com.solvavo.middleware.tool;

import com.solvavo.middleware.common.KHttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class RecordingResponseWrapper extends KHttpServletResponseWrapper {
	private PrintWriter writer;

	public RecordingResponseWrapper(HttpServletResponse response, PrintWriter responseWriter) throws IOException {
		super(response);
		// Obtained eagerly, so the wrapped response can no longer hand out its output stream.
		writer = new RecordingResponseWriter(response.getWriter(), responseWriter);
	}

	@Override
	public PrintWriter getWriter() {
		return writer;
	}
}
