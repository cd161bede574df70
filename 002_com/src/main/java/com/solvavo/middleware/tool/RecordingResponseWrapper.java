/*
 * Wraps a servlet response so that getWriter hands out a writer which sends text to the real
 * response and also copies it to a second writer supplied by the caller.
 */
package com.solvavo.middleware.tool;

import com.solvavo.middleware.common.KHttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class RecordingResponseWrapper extends KHttpServletResponseWrapper
{

	private PrintWriter writer = null;

	public RecordingResponseWrapper(HttpServletResponse response, PrintWriter responseWriter) throws IOException
	{
		super(response);
		writer = new RecordingResponseWriter(response.getWriter(), responseWriter);
	}

	@Override
	public PrintWriter getWriter()
	{
		return writer;
	}

}
